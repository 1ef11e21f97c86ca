package com.solrilia.app.ui

/** Top-level navigation. */
enum class AppRoute { Splash, Welcome, Services, Login, QrLogin, Processing, Ready, Main, Player }
