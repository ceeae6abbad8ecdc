package com.rentania.upspm.core.battery

/** A jar's standing against its string's reference, mildest first, so the worst is the max. */
enum class JarStatus { OK, WARNING, REPLACE }
