package com.solrilia.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.solrilia.app.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String PANEL_URL = System.getProperty("solrilia.panelUrl", "https://panel.example");
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.26";
}
