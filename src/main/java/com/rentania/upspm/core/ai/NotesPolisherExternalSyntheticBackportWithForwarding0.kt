/*
 * Declares an empty class with no members or behavior.
 */
package com.rentania.upspm.core.ai

class NotesPolisherExternalSyntheticBackportWithForwarding0
