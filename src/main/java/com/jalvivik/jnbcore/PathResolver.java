package com.jalvivik.jnbcore;

/**
 * Resolves a dispatcher path to the id of the object it addresses.
 */
public final class PathResolver {
	private PathResolver() {}

	/**
	 * @return the id of the dispatcher at the path, or null for a path that names none.
	 */
	public static Object resolve(String path) {
		Integer id = (Integer)IdUtil.toObjectId(path);
		return id.intValue() == 0 ? null : id;
	}
}
