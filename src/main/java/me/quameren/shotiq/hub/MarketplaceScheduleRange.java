/*
 * Models a titled, mission-linked time period parsed from ISO-8601 offset timestamps and tests
 * whether it overlaps a calendar day in a given zone.
 */
package me.quameren.shotiq.hub;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;

final class MarketplaceScheduleRange {
    final String title, missionId;
    final Instant start, end;

    MarketplaceScheduleRange(String title, String missionId, String startIso, String endIso) {
        this.title = title; this.missionId = missionId;
        start = OffsetDateTime.parse(startIso).toInstant(); end = OffsetDateTime.parse(endIso).toInstant();
        // Zero-length and reversed periods are rejected, so start is before end for every
        // instance.
        if (!start.isBefore(end)) throw new IllegalArgumentException("Invalid period");
    }

    boolean contains(LocalDate date, ZoneId zone) {
        Instant dayStart = date.atStartOfDay(zone).toInstant(), dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant();
        // Overlap is half-open: a period ending exactly at 00:00 of the date, or starting exactly
        // at the next midnight, does not touch that day.
        return start.isBefore(dayEnd) && end.isAfter(dayStart);
    }

    static boolean assignedState(String status) { return "ACCEPTED".equals(status) || "DELIVERED".equals(status); }
}
