package uk.co.elvilio.shared;

public final class R {
  private R() {}
}
