/*
 * Jackson serializer that writes an OffsetDateTime as one JSON string, which
 * OffsetDateTimeDeserializer reads back.
 */
package com.telralix.nexus.distributed.internal.supportzip.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes an {@link OffsetDateTime} as ISO-8601 text, e.g. "2024-05-01T10:15:30.123+02:00".
 */
public class OffsetDateTimeSerializer
    extends JsonSerializer<OffsetDateTime>
{
  @Override
  public void serialize(
      final OffsetDateTime value,
      final JsonGenerator generator,
      final SerializerProvider provider) throws IOException
  {
    // The offset stays in the text, so a value written at +02:00 reads back at +02:00 and is not
    // shifted to UTC.
    generator.writeString(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value));
  }
}
