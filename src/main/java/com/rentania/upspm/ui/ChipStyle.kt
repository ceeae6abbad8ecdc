/*
 * Names the two visual styles a chip can be drawn in.
 */
package com.rentania.upspm.ui

enum class ChipStyle { Slate, CyanTint }
