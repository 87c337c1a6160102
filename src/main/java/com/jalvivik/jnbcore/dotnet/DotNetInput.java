package com.jalvivik.jnbcore.dotnet;

/**
 * Marker of the classes that read data written by the .NET side.
 */
public interface DotNetInput {
}
