package com.bradazo.utility;

/** Held by WebAuthentication as a field; nothing calls it. */
public class GPSservice {
}
