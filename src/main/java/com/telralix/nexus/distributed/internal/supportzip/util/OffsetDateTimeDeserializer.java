/*
 * Jackson deserializer that reads the current token as a string and parses it back into an
 * OffsetDateTime in ISO offset form.
 */
package com.telralix.nexus.distributed.internal.supportzip.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Reads an {@link OffsetDateTime} from ISO-8601 text, as written by {@link OffsetDateTimeSerializer}.
 */
public class OffsetDateTimeDeserializer
    extends JsonDeserializer<OffsetDateTime>
{
  @Override
  public OffsetDateTime deserialize(final JsonParser parser, final DeserializationContext context)
      throws IOException
  {
    String text = parser.getValueAsString();
    // Null or empty text reads as null instead of failing. Any other text that is not in ISO
    // offset form makes parse throw a DateTimeParseException.
    return text == null || text.isEmpty() ? null : OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }
}
