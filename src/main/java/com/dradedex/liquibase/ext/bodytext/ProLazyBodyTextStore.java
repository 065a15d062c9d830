package com.dradedex.liquibase.ext.bodytext;

import java.io.IOException;

import liquibase.Scope;
import liquibase.structure.BodyTextStore;
import liquibase.structure.DatabaseObject;

/**
 * A {@link BodyTextStore} implementation that moves SQL text off-heap by spilling to a file when
 * the text has at least {@value #SPILL_THRESHOLD} characters.
 *
 * <p>Short bodies are stored inline. Large bodies are spilled to the shared
 * {@link BodyTextFileStore} and replaced with a {@link BodyTextHandle} placeholder.
 *
 * <p>Registered at priority 10.
 */
public class ProLazyBodyTextStore implements BodyTextStore {

  /** Bodies at or above this character count are spilled off-heap. */
  static final int SPILL_THRESHOLD = 4096;

  private static final String BODY_ATTRIBUTE = "body";

  @Override
  public int getPriority() {
    return 10;
  }

  @Override
  public void setBody(DatabaseObject owner, String body) {
    // Null and short bodies are stored inline; a body of exactly 4096 chars spills.
    if (body != null && body.length() >= SPILL_THRESHOLD) {
      try {
        BodyTextHandle handle = BodyTextFileStore.getInstance().spill(body);
        owner.setAttribute(BODY_ATTRIBUTE, handle);
      } catch (IOException | RuntimeException e) {
        // Fall back to in-memory storage on I/O failure. RuntimeException is included because
        // creating the store may fail (e.g. no permissions on the store dir), which
        // getInstance reports unchecked.
        Scope.getCurrentScope().getLog(getClass()).warning(
            "Body text store write failed for " + owner + "; falling back to inline storage for this"
                + " object (heap usage will not benefit from spillover here). Check available disk"
                + " space and write permissions on the store directory, or set"
                + " -Dliquibase.bodyTextStoreDir to a writable location.",
            e);
        // The inline fallback keeps getBody working, since it returns stored strings directly.
        owner.setAttribute(BODY_ATTRIBUTE, body);
      }
    } else {
      owner.setAttribute(BODY_ATTRIBUTE, body);
    }
  }

  @Override
  public String getBody(DatabaseObject owner) {
    // Read as Object because the attribute holds either a String or a BodyTextHandle.
    Object value = owner.getAttribute(BODY_ATTRIBUTE, Object.class);
    if (value == null) {
      return null;
    }
    if (value instanceof String string) {
      return string;
    }
    if (value instanceof BodyTextHandle handle) {
      try {
        // Resolving goes through getInstance, so a handle read after store creation failed would
        // need a new file; in practice handles exist only once the store exists.
        return BodyTextFileStore.getInstance().resolve(handle);
      } catch (IOException e) {
        // Reads, unlike writes, have no fallback: the text exists only in the file, so failure is
        // surfaced.
        throw new IllegalStateException(
            "Body text store read failed for " + owner, e);
      }
    }
    // Any other attribute type is returned in its string form rather than rejected.
    return value.toString();
  }
}
