/*
 * Holds a private file-name constant visible only inside this file.
 */
package com.rentania.upspm.data

private const val GENERATED_NOTE = "generated.json"
