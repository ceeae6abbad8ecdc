/*
 * Checks that NotesPolisher falls back to the draft when the model's reply cannot be used, and
 * that RepairPolisher flags a tidy that loses a negation. A local OfficeServer answers the
 * client's chat requests with whatever each test puts in aiReply.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import officeserver.OfficeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class NotesPolisherTest {

    // The stand-in office server on 127.0.0.1, its AI chat answering with what each test sets.
    private val server = OfficeServer(0, "token").start()
    /**
     * The client's endpoint is the server's AI chat path, so no request leaves the machine.
     */
    private val client = OpenRouter(apiKey = "token", endpoint = "${server.url}/api/ai/chat")

    private val visit = Visit(id = "v1", unitId = "u1", unit = UpsUnit(id = "u1", make = "Eaton", model = "9355"))
    private val draft = Narrative.Draft(
        inspection = "A visual inspection of the UPS and its surrounding area was carried out, and no problems were found.",
        measurements = "The load is about 42 percent of the unit's rating.",
        batteries = "All 40 batteries were tested. Battery 7 is over the warning line.",
        checklist = "",
        facts = listOf("Load: 42 percent", "Batteries tested this visit: 40"),
        recommendations = "Retest battery 7 at the next visit.",
        actionRequired = "No Action Required",
    )

    /**
     * Stops the server that each test instance started.
     */
    @After fun stop() = server.stop()

    @Test fun replyThatIsNotJsonChangesNothing() {
        // Plain prose with no JSON in it.
        server.aiReply = "Here are the polished notes: the UPS and its batteries are in good order."
        val r = NotesPolisher.polish(client, visit, draft, null)
        // A rejected reply counts as not using the model and leaves every draft field as it was.
        assertFalse(r.usedModel)
        assertEquals("the reply was not JSON", r.rejectedReason)
        assertEquals(draft.inspection, r.notes.inspection)
        assertEquals(draft.batteries, r.notes.batteries)
        assertEquals(draft.recommendations, r.recommendations)
        assertEquals("", r.chartSplit)
    }

    @Test fun aRepairTidyMustKeepEachNegation() {
        // Dropping "did not" turns the meaning round, so it is reported.
        assertEquals("changed a negation", RepairPolisher.problem("unit did not start", "The unit started."))
        // Spelling "didnt" out as "did not" keeps the negation, so no problem is found.
        assertEquals(null, RepairPolisher.problem("ups didnt start", "The UPS did not start."))
    }
}
