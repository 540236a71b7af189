package ru.zalsabex.mishacity.updates;

public final class R {
  private R() {}
}
