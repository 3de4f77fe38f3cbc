package standin;

import static standin.StandInServer.Fail;
import static standin.StandInServer.Reply;
import static standin.StandInServer.Req;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the open-data services: the KMA village forecast service at apihub.kma.go.kr (key in authKey) and
 * apis.data.go.kr (key in serviceKey) — observations, ultra-short and village forecasts computed from the requested grid
 * cell and base time by a small climate model — and the public-holiday API at nagerholidays.com, which computes the
 * holidays of KR, JP and US for the asked year from their rules (the Korean lunar dates from ICU's Dangi calendar).
 */
final class OpenDataHosts implements StandInServer.Host {
    /** The keys the services accept: the app's kma_api_hub_auth_key and kma_service_key hold them. */
    static final String HUB_KEY = "standin-kma-auth-key", SERVICE_KEY = "standin-kma-service-key";
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    OpenDataHosts(StandInState state) {}

    @Override public Reply handle(Req r) throws Exception {
        r.require("GET");
        if (r.host.equals("nagerholidays.com")) return holidays(r);
        String prefix = r.host.equals("apihub.kma.go.kr") ? "/api/typ02/openApi/VilageFcstInfoService_2.0/" : "/1360000/VilageFcstInfoService_2.0/";
        if (!r.path.startsWith(prefix)) throw new Fail(404, "not_found");
        boolean hub = r.host.equals("apihub.kma.go.kr");
        if (!(hub ? HUB_KEY : SERVICE_KEY).equals(r.params.getOrDefault(hub ? "authKey" : "serviceKey", ""))) {
            if (hub) return Reply.json(401, new JSONObject().put("result", new JSONObject().put("status", 401).put("message", "authKey is not valid")));
            return Reply.text(200, "text/xml;charset=UTF-8", "<OpenAPI_ServiceResponse><cmmMsgHeader><errMsg>SERVICE ERROR</errMsg>"
                + "<returnAuthMsg>SERVICE_KEY_IS_NOT_REGISTERED_ERROR</returnAuthMsg><returnReasonCode>30</returnReasonCode></cmmMsgHeader></OpenAPI_ServiceResponse>");
        }
        return kma(r, r.path.substring(prefix.length()));
    }

    // ---- KMA ----

    private Reply kma(Req r, String operation) throws Exception {
        boolean json = "JSON".equalsIgnoreCase(r.params.getOrDefault("dataType", "XML"));
        int nx, ny, rows, page;
        LocalDateTime base;
        try {
            nx = Integer.parseInt(r.params.get("nx")); ny = Integer.parseInt(r.params.get("ny"));
            rows = Integer.parseInt(r.params.getOrDefault("numOfRows", "10")); page = Integer.parseInt(r.params.getOrDefault("pageNo", "1"));
            base = LocalDateTime.parse(r.params.get("base_date") + r.params.get("base_time"), STAMP);
        } catch (Exception e) { return kmaReply(json, "10", "INVALID_REQUEST_PARAMETER_ERROR", List.of(), 1, 10); }
        if (nx < 1 || nx > 149 || ny < 1 || ny > 253 || rows < 1 || page < 1) return kmaReply(json, "10", "INVALID_REQUEST_PARAMETER_ERROR", List.of(), page, rows);
        ZonedDateTime issued = base.atZone(SEOUL), now = ZonedDateTime.now(SEOUL);
        int minute = base.getMinute(), hour = base.getHour();
        List<String[]> items = new ArrayList<>(); // {category, value, fcstDate+fcstTime or ""}
        switch (operation) {
            case "getUltraSrtNcst":
                if (minute != 0) return kmaReply(json, "10", "INVALID_REQUEST_PARAMETER_ERROR", List.of(), page, rows);
                if (issued.plusMinutes(40).isAfter(now) || issued.isBefore(now.minusDays(1))) return kmaReply(json, "03", "NO_DATA", List.of(), page, rows);
                for (String category : new String[]{"PTY", "REH", "RN1", "T1H", "UUU", "VEC", "VVV", "WSD"})
                    items.add(new String[]{category, value(category, model(nx, ny, base), true), ""});
                break;
            case "getUltraSrtFcst":
                if (minute != 30) return kmaReply(json, "10", "INVALID_REQUEST_PARAMETER_ERROR", List.of(), page, rows);
                if (issued.plusMinutes(15).isAfter(now) || issued.isBefore(now.minusDays(1))) return kmaReply(json, "03", "NO_DATA", List.of(), page, rows);
                for (String category : new String[]{"LGT", "PTY", "RN1", "SKY", "T1H", "REH", "UUU", "VVV", "VEC", "WSD"})
                    for (int h = 1; h <= 6; h++) { LocalDateTime at = base.withMinute(0).plusHours(h); items.add(new String[]{category, value(category, model(nx, ny, at), false), at.format(STAMP)}); }
                break;
            case "getVilageFcst":
                if (minute != 0 || hour % 3 != 2) return kmaReply(json, "10", "INVALID_REQUEST_PARAMETER_ERROR", List.of(), page, rows);
                if (issued.plusMinutes(10).isAfter(now) || issued.isBefore(now.minusDays(1))) return kmaReply(json, "03", "NO_DATA", List.of(), page, rows);
                // Three forecast days from the first forecast hour (the 2300 issue starts with the next day).
                LocalDateTime last = base.plusHours(1).toLocalDate().plusDays(2).atTime(23, 0);
                for (LocalDateTime at = base.plusHours(1); !at.isAfter(last); at = at.plusHours(1)) {
                    double[] w = model(nx, ny, at);
                    for (String category : new String[]{"TMP", "UUU", "VVV", "VEC", "WSD", "SKY", "PTY", "POP", "WAV", "PCP", "REH", "SNO"})
                        items.add(new String[]{category, value(category, w, false), at.format(STAMP)});
                    if (at.getHour() == 6) items.add(new String[]{"TMN", String.format(Locale.ROOT, "%.1f", extreme(nx, ny, at.toLocalDate(), false)), at.format(STAMP)});
                    if (at.getHour() == 15) items.add(new String[]{"TMX", String.format(Locale.ROOT, "%.1f", extreme(nx, ny, at.toLocalDate(), true)), at.format(STAMP)});
                }
                break;
            default: throw new Fail(404, "not_found");
        }
        List<JSONObject> rowsOut = new ArrayList<>();
        for (String[] item : items) {
            JSONObject row = new JSONObject().put("baseDate", r.params.get("base_date")).put("baseTime", r.params.get("base_time")).put("category", item[0]);
            if (item[2].isEmpty()) row.put("nx", nx).put("ny", ny).put("obsrValue", item[1]);
            else row.put("fcstDate", item[2].substring(0, 8)).put("fcstTime", item[2].substring(8)).put("fcstValue", item[1]).put("nx", nx).put("ny", ny);
            rowsOut.add(row);
        }
        return kmaReply(json, "00", "NORMAL_SERVICE", rowsOut, page, rows);
    }

    private static Reply kmaReply(boolean json, String code, String message, List<JSONObject> all, int page, int rows) throws Exception {
        List<JSONObject> slice = all.subList(Math.min(all.size(), (page - 1) * rows), Math.min(all.size(), page * rows));
        if (json) {
            JSONObject response = new JSONObject().put("header", new JSONObject().put("resultCode", code).put("resultMsg", message));
            if (code.equals("00")) response.put("body", new JSONObject().put("dataType", "JSON").put("items", new JSONObject().put("item", new JSONArray(slice)))
                .put("pageNo", page).put("numOfRows", rows).put("totalCount", all.size()));
            return Reply.json(200, new JSONObject().put("response", response));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><response><header><resultCode>").append(code)
            .append("</resultCode><resultMsg>").append(message).append("</resultMsg></header>");
        if (code.equals("00")) {
            xml.append("<body><dataType>XML</dataType><items>");
            for (JSONObject row : slice) {
                xml.append("<item>");
                for (String key : row.keySet()) xml.append('<').append(key).append('>').append(row.get(key)).append("</").append(key).append('>');
                xml.append("</item>");
            }
            xml.append("</items><numOfRows>").append(rows).append("</numOfRows><pageNo>").append(page).append("</pageNo><totalCount>").append(all.size()).append("</totalCount></body>");
        }
        return Reply.text(200, "text/xml;charset=UTF-8", xml.append("</response>").toString());
    }

    /** A deterministic value in [0, 1) for a grid region and a six-hour step. */
    private static double noise(long a, long b, long c, long salt) {
        long h = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL ^ c * 0x165667B19E3779F9L ^ salt;
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33; h *= 0xc4ceb9fe1a85ec53L; h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }
    /** Smoothly varying weather systems: noise at six-hour knots over 50 km regions, interpolated in time. */
    private static double system(int nx, int ny, LocalDateTime at, long salt) {
        double hours = at.atZone(SEOUL).toEpochSecond() / 3600.0, step = Math.floor(hours / 6);
        double t = hours / 6 - step;
        return noise(nx / 10, ny / 10, (long) step, salt) * (1 - t) + noise(nx / 10, ny / 10, (long) step + 1, salt) * t;
    }
    /** {temperature °C, humidity %, wind m/s, wind direction °, cloud 0..1, rain mm/h} for a grid cell and hour (Seoul time). */
    private static double[] model(int nx, int ny, LocalDateTime at) {
        double latitude = 38.0 + (ny - 136) * 0.045, day = at.getDayOfYear(), hour = at.getHour() + at.getMinute() / 60.0;
        double cloud = Math.pow(system(nx, ny, at, 1), 0.8);
        double temperature = 12.5 - (latitude - 37.5) * 0.9 + 14 * Math.cos(2 * Math.PI * (day - 205) / 365.0)
            + (4.5 - 2.5 * cloud) * Math.cos(2 * Math.PI * (hour - 15) / 24.0) + (system(nx, ny, at, 2) - 0.5) * 6;
        double humidity = Math.min(100, 40 + 50 * cloud - 8 * Math.cos(2 * Math.PI * (hour - 15) / 24.0));
        double wind = 0.5 + 6 * system(nx, ny, at, 3), direction = 360 * system(nx, ny, at, 4);
        double rain = cloud > 0.8 ? Math.round((cloud - 0.8) * 60 * 10) / 10.0 : 0;
        return new double[]{temperature, humidity, wind, direction, cloud, rain};
    }
    private static double extreme(int nx, int ny, LocalDate date, boolean max) {
        double best = max ? -99 : 99;
        for (int h = 0; h < 24; h++) { double t = model(nx, ny, date.atTime(h, 0))[0]; best = max ? Math.max(best, t) : Math.min(best, t); }
        return best;
    }
    private static String value(String category, double[] w, boolean observed) {
        double t = w[0], rain = w[5];
        int pty = rain <= 0 ? 0 : t <= 0 ? 3 : t <= 2 ? 2 : 1;
        switch (category) {
            case "T1H": case "TMP": return observed || category.equals("T1H") ? String.format(Locale.ROOT, "%.1f", t) : String.valueOf(Math.round(t));
            case "REH": return String.valueOf(Math.round(w[1]));
            case "WSD": return String.format(Locale.ROOT, "%.1f", w[2]);
            case "VEC": return String.valueOf(Math.round(w[3]) % 360);
            case "UUU": return String.format(Locale.ROOT, "%.1f", -w[2] * Math.sin(Math.toRadians(w[3])));
            case "VVV": return String.format(Locale.ROOT, "%.1f", -w[2] * Math.cos(Math.toRadians(w[3])));
            case "PTY": return String.valueOf(pty);
            case "SKY": return String.valueOf(w[4] < 0.4 ? 1 : w[4] < 0.7 ? 3 : 4);
            case "POP": return String.valueOf(Math.min(100, Math.round(w[4] * 10) * 10));
            case "LGT": return w[4] > 0.95 && t > 15 ? "1" : "0";
            case "WAV": return String.format(Locale.ROOT, "%.1f", w[2] / 4);
            case "RN1": case "PCP":
                if (observed) return String.format(Locale.ROOT, "%.1f", pty == 3 ? 0 : rain);
                if (rain <= 0 || pty == 3) return "강수없음";
                return rain < 1 ? "1mm 미만" : rain >= 50 ? "50.0mm 이상" : String.format(Locale.ROOT, "%.1fmm", rain);
            case "SNO": return pty == 3 || pty == 2 ? String.format(Locale.ROOT, "%.1fcm", Math.max(0.5, rain)) : "적설없음";
            default: return "0";
        }
    }

    // ---- public holidays ----

    private Reply holidays(Req r) throws Exception {
        String[] parts = r.path.split("/");
        if (parts.length != 6 || !r.path.toLowerCase(Locale.ROOT).startsWith("/api/v3/publicholidays/")) throw new Fail(404, "not_found");
        int year;
        try { year = Integer.parseInt(parts[4]); } catch (Exception e) { throw new Fail(400, "invalid_year"); }
        String country = parts[5].toUpperCase(Locale.ROOT);
        if (year < 2000 || year > 2099) throw new Fail(400, "year_out_of_range");
        TreeMap<LocalDate, String[]> days = new TreeMap<>(); // date → {localName, name, global}
        switch (country) {
            case "KR": korea(year, days); break;
            case "JP": japan(year, days); break;
            case "US": unitedStates(year, days); break;
            default: throw new Fail(404, "country_not_supported");
        }
        JSONArray out = new JSONArray();
        // Every entry is given fixed false, counties null, launchYear null and the single type
        // Public. This differs from the public holiday API, which marks fixed-date holidays as
        // fixed, can list the regions of a holiday that is not national, and uses other types as
        // well.
        for (java.util.Map.Entry<LocalDate, String[]> day : days.entrySet()) out.put(new JSONObject().put("date", day.getKey().toString()).put("localName", day.getValue()[0])
            .put("name", day.getValue()[1]).put("countryCode", country).put("fixed", false).put("global", !"false".equals(day.getValue()[2])).put("counties", JSONObject.NULL)
            .put("launchYear", JSONObject.NULL).put("types", new JSONArray().put("Public")));
        return Reply.json(200, out);
    }

    private static void add(TreeMap<LocalDate, String[]> days, LocalDate date, String local, String name) { days.putIfAbsent(date, new String[]{local, name, "true"}); }

    @SuppressWarnings("deprecation")
    private static LocalDate lunar(int year, int month, int day) {
        com.ibm.icu.util.TimeZone zone = com.ibm.icu.util.TimeZone.getTimeZone("Asia/Seoul");
        com.ibm.icu.util.DangiCalendar calendar = new com.ibm.icu.util.DangiCalendar(zone, com.ibm.icu.util.ULocale.KOREA);
        calendar.setTimeInMillis(LocalDate.of(year, 6, 1).atStartOfDay(SEOUL).toInstant().toEpochMilli());
        int extended = calendar.get(com.ibm.icu.util.Calendar.EXTENDED_YEAR);
        calendar.clear();
        calendar.set(com.ibm.icu.util.Calendar.EXTENDED_YEAR, extended); calendar.set(com.ibm.icu.util.Calendar.MONTH, month - 1);
        calendar.set(com.ibm.icu.util.Calendar.IS_LEAP_MONTH, 0); calendar.set(com.ibm.icu.util.Calendar.DAY_OF_MONTH, day);
        return java.time.Instant.ofEpochMilli(calendar.getTimeInMillis()).atZone(SEOUL).toLocalDate();
    }

    /** Korea: fixed and lunar holidays, plus substitute days where a holiday falls on a weekend day or on another holiday. */
    private static void korea(int year, TreeMap<LocalDate, String[]> days) {
        LocalDate seollal = lunar(year, 1, 1), buddha = lunar(year, 4, 8), chuseok = lunar(year, 8, 15);
        // {dates, local name, name, first year of substitution, substitute also for Saturday}
        Object[][] groups = {
            {new LocalDate[]{LocalDate.of(year, 1, 1)}, "신정", "New Year's Day", 9999, false},
            {new LocalDate[]{seollal.minusDays(1), seollal, seollal.plusDays(1)}, "설날", "Lunar New Year", 2014, false},
            {new LocalDate[]{LocalDate.of(year, 3, 1)}, "3·1절", "Independence Movement Day", 2022, true},
            {new LocalDate[]{LocalDate.of(year, 5, 5)}, "어린이날", "Children's Day", 2014, true},
            {new LocalDate[]{buddha}, "부처님 오신 날", "Buddha's Birthday", 2023, true},
            {new LocalDate[]{LocalDate.of(year, 6, 6)}, "현충일", "Memorial Day", 9999, false},
            {new LocalDate[]{LocalDate.of(year, 8, 15)}, "광복절", "Liberation Day", 2021, true},
            {new LocalDate[]{chuseok.minusDays(1), chuseok, chuseok.plusDays(1)}, "추석", "Chuseok", 2014, false},
            {new LocalDate[]{LocalDate.of(year, 10, 3)}, "개천절", "National Foundation Day", 2021, true},
            {new LocalDate[]{LocalDate.of(year, 10, 9)}, "한글날", "Hangul Day", year >= 2013 ? 2021 : 10000, true},
            {new LocalDate[]{LocalDate.of(year, 12, 25)}, "기독탄신일", "Christmas Day", 2023, true},
        };
        TreeMap<LocalDate, Integer> count = new TreeMap<>();
        for (Object[] group : groups) if ((int) group[3] <= 9999) for (LocalDate date : (LocalDate[]) group[0]) count.merge(date, 1, Integer::sum);
        for (Object[] group : groups) if ((int) group[3] < 10000) for (LocalDate date : (LocalDate[]) group[0]) add(days, date, (String) group[1], (String) group[2]);
        java.util.Set<LocalDate> overlapsSubstituted = new java.util.HashSet<>();
        for (Object[] group : groups) {
            if (year < (int) group[3]) continue;
            int needed = 0;
            for (LocalDate date : (LocalDate[]) group[0])
                if (date.getDayOfWeek() == DayOfWeek.SUNDAY || (boolean) group[4] && date.getDayOfWeek() == DayOfWeek.SATURDAY || count.get(date) > 1 && overlapsSubstituted.add(date)) needed++;
            LocalDate[] dates = (LocalDate[]) group[0];
            LocalDate next = dates[dates.length - 1];
            while (needed-- > 0) {
                do next = next.plusDays(1); while (next.getDayOfWeek() == DayOfWeek.SATURDAY || next.getDayOfWeek() == DayOfWeek.SUNDAY || days.containsKey(next));
                add(days, next, "대체공휴일", "Substitute Holiday (" + group[2] + ")");
            }
        }
    }

    /** Japan: the holidays of the national holiday law as it stands for the year, substitute holidays and citizens' holidays. */
    private static void japan(int year, TreeMap<LocalDate, String[]> days) {
        int equinoxBase = year - 1980;
        add(days, LocalDate.of(year, 1, 1), "元日", "New Year's Day");
        add(days, nth(year, 1, DayOfWeek.MONDAY, 2), "成人の日", "Coming of Age Day");
        add(days, LocalDate.of(year, 2, 11), "建国記念の日", "Foundation Day");
        if (year >= 2020) add(days, LocalDate.of(year, 2, 23), "天皇誕生日", "The Emperor's Birthday");
        add(days, LocalDate.of(year, 3, (int) Math.floor(20.8431 + 0.242194 * equinoxBase - Math.floor(equinoxBase / 4.0))), "春分の日", "Vernal Equinox Day");
        add(days, LocalDate.of(year, 4, 29), year >= 2007 ? "昭和の日" : "みどりの日", year >= 2007 ? "Shōwa Day" : "Greenery Day");
        add(days, LocalDate.of(year, 5, 3), "憲法記念日", "Constitution Memorial Day");
        if (year >= 2007) add(days, LocalDate.of(year, 5, 4), "みどりの日", "Greenery Day");
        add(days, LocalDate.of(year, 5, 5), "こどもの日", "Children's Day");
        add(days, year >= 2003 ? nth(year, 7, DayOfWeek.MONDAY, 3) : LocalDate.of(year, 7, 20), "海の日", "Marine Day");
        if (year >= 2016) add(days, LocalDate.of(year, 8, 11), "山の日", "Mountain Day");
        add(days, year >= 2003 ? nth(year, 9, DayOfWeek.MONDAY, 3) : LocalDate.of(year, 9, 15), "敬老の日", "Respect for the Aged Day");
        add(days, LocalDate.of(year, 9, (int) Math.floor(23.2488 + 0.242194 * equinoxBase - Math.floor(equinoxBase / 4.0))), "秋分の日", "Autumnal Equinox Day");
        add(days, nth(year, 10, DayOfWeek.MONDAY, 2), year >= 2020 ? "スポーツの日" : "体育の日", year >= 2020 ? "Sports Day" : "Health and Sports Day");
        add(days, LocalDate.of(year, 11, 3), "文化の日", "Culture Day");
        add(days, LocalDate.of(year, 11, 23), "勤労感謝の日", "Labour Thanksgiving Day");
        if (year <= 2018) add(days, LocalDate.of(year, 12, 23), "天皇誕生日", "The Emperor's Birthday");
        for (LocalDate date : new ArrayList<>(days.keySet())) {
            LocalDate between = date.plusDays(1);
            if (days.containsKey(date.plusDays(2)) && !days.containsKey(between) && between.getDayOfWeek() != DayOfWeek.SUNDAY) add(days, between, "国民の休日", "Citizens' Holiday");
        }
        for (LocalDate date : new ArrayList<>(days.keySet())) if (date.getDayOfWeek() == DayOfWeek.SUNDAY) {
            LocalDate next = date.plusDays(1);
            while (days.containsKey(next) && year >= 2007) next = next.plusDays(1);
            if (next.getYear() == year) add(days, next, "振替休日", "Substitute Holiday");
        }
    }

    /** United States: the federal holidays on their calendar dates; Columbus Day is not observed everywhere. */
    private static void unitedStates(int year, TreeMap<LocalDate, String[]> days) {
        add(days, LocalDate.of(year, 1, 1), "New Year's Day", "New Year's Day");
        add(days, nth(year, 1, DayOfWeek.MONDAY, 3), "Martin Luther King, Jr. Day", "Martin Luther King, Jr. Day");
        add(days, nth(year, 2, DayOfWeek.MONDAY, 3), "Presidents Day", "Washington's Birthday");
        add(days, LocalDate.of(year, 5, 1).with(TemporalAdjusters.lastInMonth(DayOfWeek.MONDAY)), "Memorial Day", "Memorial Day");
        if (year >= 2021) add(days, LocalDate.of(year, 6, 19), "Juneteenth National Independence Day", "Juneteenth National Independence Day");
        add(days, LocalDate.of(year, 7, 4), "Independence Day", "Independence Day");
        add(days, nth(year, 9, DayOfWeek.MONDAY, 1), "Labor Day", "Labour Day");
        days.put(nth(year, 10, DayOfWeek.MONDAY, 2), new String[]{"Columbus Day", "Columbus Day", "false"});
        add(days, LocalDate.of(year, 11, 11), "Veterans Day", "Veterans Day");
        add(days, nth(year, 11, DayOfWeek.THURSDAY, 4), "Thanksgiving Day", "Thanksgiving Day");
        add(days, LocalDate.of(year, 12, 25), "Christmas Day", "Christmas Day");
    }

    private static LocalDate nth(int year, int month, DayOfWeek day, int n) {
        return LocalDate.of(year, month, 1).with(TemporalAdjusters.dayOfWeekInMonth(n, day));
    }
}
