package com.amazonaws.support.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

/**
 * Json utilities - singleton mapper is configured to
 * - allow comments
 * - ignore unknown properties
 * A plain writer and a pretty-printing writer are built from it.
 */
public enum Json {
  /**
   * The enum has no constants, so it cannot be instantiated; only its static members are used.
   */
  ;

  private static final ObjectMapper mapper;
  private static final ObjectWriter writer;
  private static final ObjectWriter prettyWriter;

  static {
    mapper = new ObjectMapper();
    mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    // Unknown fields in input are skipped rather than failing the whole read.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    writer = mapper.writer();
    prettyWriter = mapper.writerWithDefaultPrettyPrinter();
  }

  public static ObjectMapper getMapper() {
    return mapper;
  }
}
