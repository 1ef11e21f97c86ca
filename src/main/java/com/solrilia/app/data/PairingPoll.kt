package com.solrilia.app.data

// Result of polling a pairing session; credentials are filled in once the pairing completes.
data class PairingPoll(
    val status: String,
    val username: String = "",
    val password: String = "",
)
