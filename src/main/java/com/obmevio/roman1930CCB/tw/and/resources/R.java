package com.obmevio.roman1930CCB.tw.and.resources;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int app_id = 0x7f0d0028;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f100002;
  }
}
