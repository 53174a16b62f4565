/*
 * Creates a new registry holding thirteen fresh converters, one per field type. registerConverter
 * keys each converter by its dataType, so a second converter with the same type would replace the
 * first. Types not registered here have no converter, and the registry's Hashtable lookup for them
 * returns null.
 */
package com.torrazo.richclient.j.d.c.converter;

public class ConverterRegistryFactory {
	public final ConverterRegistry createRegistry() {
		ConverterRegistry registry = new ConverterRegistry();

		registry.registerConverter(new UnicodeZStringConverter());
		registry.registerConverter(new AlphaConverter());
		registry.registerConverter(new SignedNumericConverter());
		registry.registerConverter(new FloatConverter());
		registry.registerConverter(new NumericStringConverter());
		registry.registerConverter(new BooleanConverter());
		registry.registerConverter(new DateStringConverter());
		registry.registerConverter(new DateIntegerConverter());
		registry.registerConverter(new TimeStringConverter());
		registry.registerConverter(new TimeIntegerConverter());
		registry.registerConverter(new BlobConverter());
		registry.registerConverter(new AnsiBlobConverter());
		registry.registerConverter(new UnicodeBlobConverter());

		return registry;
	}
}
