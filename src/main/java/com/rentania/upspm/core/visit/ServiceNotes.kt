package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** Notas de la visita; todos los campos tienen valor por defecto */
@Serializable
data class ServiceNotes(
    // Diagnóstico inicial
    val inspection: String = "",
    val measurements: String = "",
    val batteries: String = "",
    val checklist: String = "",
    val outlook: String = "",
    val events: String = "",
    // Problema a subsanar
    val problem: String = "",
    // Diagnóstico por tecnico
    val diagnosis: String = "",
    // Trabajos realizados
    val work: String = "",
    // piezas cambiadas
    val parts: List<RepairPart> = emptyList(),
    // Notas de salida
    val departure: String = ""
)
