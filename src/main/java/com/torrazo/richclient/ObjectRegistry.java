package com.torrazo.richclient;

import java.util.HashMap;

/**
 * Services of the client, registered and found by the class they are registered for.
 */
class ObjectRegistry {
	private final HashMap<Class, Object> services = new HashMap<Class, Object>();

	public Object get(Class type) {
		return services.get(type);
	}

	public void put(Class type, Object service) {
		services.put(type, service);
	}
}
