package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.visit.BatteryInstallDate
import com.rentania.upspm.core.visit.BatteryMonitor
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Engineers
import com.rentania.upspm.core.visit.LaborHours
import com.rentania.upspm.core.visit.PduVisit
import com.rentania.upspm.core.visit.UnitKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.ButtonKind
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.NumberField
import com.rentania.upspm.ui.OhmeeButton
import com.rentania.upspm.ui.PageTitle
import com.rentania.upspm.ui.PickField
import com.rentania.upspm.ui.SectionTitle
import com.rentania.upspm.ui.TwoFields
import com.rentania.upspm.ui.ohmeeColors
import com.rentania.upspm.ui.ohmeePagePadding

/**
 * The Visit tab: the job, the site and its contact, the unit, who worked and their hours, and the
 * battery's install date and monitor. Every edit goes through [AppViewModel.update].
 */
@Composable
fun OverviewTab(vm: AppViewModel, v: Visit) {
    val s = ohmeeColors()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ohmeePagePadding()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PageTitle("Visit")

        SectionTitle("Job")
        TwoFields {
            Field("Job number", v.jobNumber, { t -> vm.update { it.copy(jobNumber = t) } }, Modifier.weight(1f))
            Field("Contract number", v.contractNumber, { t -> vm.update { it.copy(contractNumber = t) } }, Modifier.weight(1f))
        }
        Field("Job summary", v.jobSummary, { t -> vm.update { it.copy(jobSummary = t) } })
        Field("Job manager", v.manager, { t -> vm.update { it.copy(manager = t) } })

        SectionTitle("Site")
        Field("Customer", v.site.customerName, { t -> vm.update { it.copy(site = it.site.copy(customerName = t)) } })
        Field("Address", v.site.address, { t -> vm.update { it.copy(site = it.site.copy(address = t)) } })
        TwoFields {
            Field("City", v.site.city, { t -> vm.update { it.copy(site = it.site.copy(city = t)) } }, Modifier.weight(2f))
            Field("State", v.site.state, { t -> vm.update { it.copy(site = it.site.copy(state = t)) } }, Modifier.weight(1f))
            Field("ZIP", v.site.zip, { t -> vm.update { it.copy(site = it.site.copy(zip = t)) } }, Modifier.weight(1f))
        }
        // The first contact is the one the report names.
        val contact = v.site.contacts.firstOrNull() ?: Contact()
        fun setContact(c: Contact) = vm.update { it.copy(site = it.site.copy(contacts = listOf(c) + it.site.contacts.drop(1))) }
        TwoFields {
            Field("Contact", contact.name, { setContact(contact.copy(name = it)) }, Modifier.weight(1f))
            Field("Phone", contact.phone, { setContact(contact.copy(phone = it)) }, Modifier.weight(1f))
        }
        Field("Email", contact.email, { setContact(contact.copy(email = it)) })
        Field("Access notes", v.site.accessNotes, { t -> vm.update { it.copy(site = it.site.copy(accessNotes = t)) } },
            singleLine = false)

        SectionTitle("Unit")
        PickField("Kind", v.unit.unitKind.label, UnitKind.entries.map { it.label }, { label ->
            // The clearing item gives "", which is a UPS. The checklist and PDU sections follow the kind.
            val kind = UnitKind.entries.firstOrNull { it.label == label } ?: UnitKind.UPS
            vm.update { PduVisit.setKind(it, kind) }
        })
        Field("Name", v.unit.nickname, { t -> vm.update { it.copy(unit = it.unit.copy(nickname = t)) } })
        TwoFields {
            Field("Make", v.unit.make, { t -> vm.update { it.copy(unit = it.unit.copy(make = t)) } }, Modifier.weight(1f))
            Field("Series", v.unit.series, { t -> vm.update { it.copy(unit = it.unit.copy(series = t)) } }, Modifier.weight(1f))
        }
        TwoFields {
            Field("Model", v.unit.model, { t -> vm.update { it.copy(unit = it.unit.copy(model = t)) } }, Modifier.weight(1f))
            Field("Serial number", v.unit.serialNumber, { t -> vm.update { it.copy(unit = it.unit.copy(serialNumber = t)) } }, Modifier.weight(1f))
        }
        TwoFields {
            NumberField("kVA", v.unit.kva, { n -> vm.update { it.copy(unit = it.unit.copy(kva = n)) } }, Modifier.weight(1f))
            NumberField("kW", v.unit.kw, { n -> vm.update { it.copy(unit = it.unit.copy(kw = n)) } }, Modifier.weight(1f))
        }
        Field("Location on site", v.unit.locationInSite, { t -> vm.update { it.copy(unit = it.unit.copy(locationInSite = t)) } })

        SectionTitle("Engineers and hours")
        // The text stays as typed (a trailing comma, a space) while it reads as the engineers; a
        // list set elsewhere (from the hours) shows joined.
        var typed by remember { mutableStateOf("") }
        fun names(t: String) = t.split(',').map { n -> n.trim() }.filter { n -> n.isNotEmpty() }
        Field("Engineers", typed.takeIf { names(it) == v.engineers } ?: v.engineers.joinToString(", "), { t ->
            typed = t
            vm.update { it.copy(engineers = names(t)) }
        }, hint = "Names, separated by commas")
        v.laborHours.forEachIndexed { i, row ->
            fun setRow(r: LaborHours) = vm.update { it.copy(laborHours = it.laborHours.toMutableList().also { l -> l[i] = r }) }
            TwoFields {
                Field("Name", row.name, { setRow(row.copy(name = it)) }, Modifier.weight(2f))
                NumberField("Hours", row.hours, { setRow(row.copy(hours = it ?: 0.0)) }, Modifier.weight(1f))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.update { it.copy(laborHours = it.laborHours + LaborHours("")) } }) {
                Text("Add hours")
            }
        }
        val mismatch = Engineers.mismatch(v)
        if (mismatch.any) {
            val lines = buildList {
                if (mismatch.notNamed.isNotEmpty()) add("Hours but not on the report: ${mismatch.notNamed.joinToString(", ")}")
                if (mismatch.noHours.isNotEmpty()) add("On the report without hours: ${mismatch.noHours.joinToString(", ")}")
            }
            lines.forEach { Text(it, color = s.amber, style = MaterialTheme.typography.bodySmall) }
            OhmeeButton("Engineers from hours", EngineersFromHoursAction(vm), kind = ButtonKind.Secondary)
        }

        SectionTitle("Batteries")
        Field("Battery installed", BatteryInstallDate.value(v), { t -> vm.update { BatteryInstallDate.typed(it, t) } },
            supporting = BatteryInstallDate.warning(v).orEmpty())
        if (BatteryInstallDate.carried(v)) {
            OhmeeButton("Confirm", { vm.update { BatteryInstallDate.confirm(it) } }, kind = ButtonKind.Secondary)
        }
        PickField("Battery monitor", v.headerFlags["batt_monitor"].orEmpty(), BatteryMonitor.OPTIONS, { pick ->
            vm.update { it.copy(headerFlags = it.headerFlags + ("batt_monitor" to pick)) }
        })
        val monitor = BatteryMonitor.pick(v.headerFlags["batt_monitor"].orEmpty())
        if (monitor == BatteryMonitor.OTHER || monitor == "Yes") {
            Field("Monitor system", v.headerFlags["batt_monitor_system"].orEmpty(), { t ->
                vm.update { it.copy(headerFlags = it.headerFlags + ("batt_monitor_system" to t)) }
            })
        }
    }
}
