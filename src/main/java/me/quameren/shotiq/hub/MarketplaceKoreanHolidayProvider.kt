/*
 * Looks up Korean holidays by date: a fixed month/day list applies to every year, and a per-year
 * table adds dates that move, currently only for 2026. Both public queries go through one private
 * lookup that checks the fixed list before the year table.
 */
package me.quameren.shotiq.hub

object MarketplaceKoreanHolidayProvider {
    private val fixedHolidays = listOf(
        Holiday(1, 1, "신정"),
        Holiday(3, 1, "삼일절"),
        Holiday(5, 5, "어린이날"),
        Holiday(6, 6, "현충일"),
        Holiday(8, 15, "광복절"),
        Holiday(10, 3, "개천절"),
        Holiday(10, 9, "한글날"),
        Holiday(12, 25, "성탄절")
    )

    private val variableHolidaysByYear = mapOf(
        2026 to listOf(
            Holiday(2, 16, "설날 연휴"),
            Holiday(2, 17, "설날"),
            Holiday(2, 18, "설날 연휴"),
            Holiday(3, 2, "삼일절 대체공휴일"),
            Holiday(5, 1, "근로자의 날"),
            Holiday(5, 24, "부처님오신날"),
            Holiday(5, 25, "부처님오신날 대체공휴일"),
            Holiday(6, 3, "지방선거일"),
            Holiday(7, 17, "제헌절", isPublicHoliday = false),
            Holiday(8, 17, "광복절 대체공휴일"),
            Holiday(9, 24, "추석 연휴"),
            Holiday(9, 25, "추석"),
            Holiday(9, 26, "추석 연휴")
        )
    )

    /**
     * An entry marked as not a public holiday, such as 7/17 in 2026, does not count.
     */
    fun isHoliday(year: Int, month: Int, day: Int): Boolean = holiday(year, month, day)?.isPublicHoliday == true

    /**
     * Returns the name even for entries that are not public holidays, so 2026-07-17 yields a name
     * while isHoliday gives false.
     */
    fun holidayName(year: Int, month: Int, day: Int): String? = holiday(year, month, day)?.nameKo

    private fun holiday(year: Int, month: Int, day: Int): Holiday? {
        // Fixed dates win, so a year-table entry on the same month and day would never be reached.
        fixedHolidays.firstOrNull { it.month == month && it.day == day }?.let {
            return it
        }
        return variableHolidaysByYear[year]?.firstOrNull { it.month == month && it.day == day }
    }

    data class Holiday(
        val month: Int,
        val day: Int,
        val nameKo: String,
        val isPublicHoliday: Boolean = true
    )
}
