package com.gardato.arnavisensorconfigurator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.example.configurator";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 1787736746;
  public static final String VERSION_NAME = "1.9.0";
  public static final String API_SERVER_URL = "http://api.configurator.example";
  public static final String QR_LINK_HOST = "qr.configurator.example";
  public static final String UPDATE_CHANNEL = "beta";
  public static final String UPDATE_SERVER_URL = "https://updates.configurator.example";
  public static final String YANDEX_APPMETRICA_API_KEY = "YOUR_APPMETRICA_API_KEY";
}
