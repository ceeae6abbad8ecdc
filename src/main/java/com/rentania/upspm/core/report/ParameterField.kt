package com.rentania.upspm.core.report

/**
 * One reading of a parameter layout: its id in Visit.parameters, its printed label, the group it
 * sits in ("Input", "Output", ...) and an example of how its value reads ("480 V"), or "".
 */
data class ParameterField(
    val id: String,
    val label: String,
    val group: String,
    val hint: String = "",
)
