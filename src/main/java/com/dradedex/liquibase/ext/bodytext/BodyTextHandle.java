package com.dradedex.liquibase.ext.bodytext;

/**
 * Opaque pointer into the {@link BodyTextFileStore} file. Holds only the offset and length on the
 * heap — the actual SQL text lives in the file.
 */
public final class BodyTextHandle {
  /**
   * Fields are package-private so only BodyTextFileStore reads them; a handle is valid only within
   * the JVM that produced it.
   */
  final long offset;
  final int byteLength;

  BodyTextHandle(long offset, int byteLength) {
    this.offset = offset;
    this.byteLength = byteLength;
  }

  @Override
  public String toString() {
    return "BodyTextHandle{offset=" + offset + ", byteLength=" + byteLength + "}";
  }
}
