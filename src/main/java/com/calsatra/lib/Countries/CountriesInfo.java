/*
 * Maps phone numbers and numeric ids to CountryInfo entries and supplies the country lists a
 * picker can show. Two tables, a short fixed-order popular list and a full list, are built on
 * first use from string resources of the passed Context. They are kept in static fields for the
 * life of the process, together with a search list and an id map derived from them. A number that
 * starts with "+" is reduced to its digits and checked against fixed prefix sets that split the
 * shared codes 7 and 1. If none of those sets matches, the number goes to the entry with the
 * longest phone code that starts it. Because the lists and the id map keep the names resolved
 * through the first Context used, a later locale change does not reach entries already built.
 */
package com.calsatra.lib.Countries;

import android.content.Context;

import com.calsatra.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so all callers in the process share one set of caches and one fallback
 * object.
 */
public class CountriesInfo{
    
    /**
     * Fallback returned when nothing matches: id 0, null names and phone code, and zero for both
     * integer fields. getDefault hands out this same instance, so callers all receive one shared
     * object, not a fresh copy.
     */
    private static CountryInfo _stub = new CountryInfo(0,null,null,null,null,0,0);
    /**
     * Full table built once by getCountriesRawList. getCountriesList sorts this very list in
     * place, so after that call its order is by name rather than the order in which it was filled.
     */
    private static List<CountryInfo> _countriesList = null;
    /**
     * Popular entries in a fixed order, built once by getPopularCountriesList. They are separate
     * CountryInfo objects from the full-table entries with the same id, so an identity comparison
     * between an entry here and its full-table twin is false.
     */
    private static List<CountryInfo> _popularList = null;
    /**
     * Popular list followed by the full list, built on the first prefix lookup that reaches the
     * scan. Its order matters because the scan keeps the first of several equally long matching
     * codes.
     */
    private static List<CountryInfo> _searchList = null;
    
    
    
    /**
     * Four-digit prefixes, each a 1 followed by three more digits, that send a number to the "ca"
     * entry before the general scan runs.
     */
    private static Set<String> _canPrefixes = new HashSet<String>();
    
    
    static{
        // A HashSet gives no iteration order, which does not matter here because a match on any
        // member returns the same result.
        _canPrefixes.addAll(Arrays.asList("1705", "1807", "1416", "1438", "1604", "1902", "1250", "1905", "1581", "1506", "1819", "1780", "1418", "1600", "1867", "1403", "1587", "1450", "1289", "1613", "1226", "1519", "1204", "1306", "1709", "1647", "1778", "1514"));
    }
    
    
    
    /**
     * Prefixes of the digit string that mark a code 7 number for the "kz" entry. The set mixes
     * three- and four-digit strings, and some start with others, such as "770" and "7704"; since
     * every match returns the same entry, such overlaps do not change the outcome.
     */
    private static Set<String> _kazPrefixes = new HashSet<String>();
    
    
    static{
        _kazPrefixes.addAll(Arrays.asList("772", "7704", "7771", "7775", "770", "7716", "7717", "7729", "7728", "7722", "7723", "7710", "7714", "7724", "7721", "7713", "7727", "7712", "7715", "7718", "7726", "7725", "7761", "7762", "7763", "7764", "7777", "7571", "7572", "7573", "7700", "7701", "7702", "7705", "7707", "7336", "771", "7760", "7711", "7703", "7706", "7708", "7709", "7720"));
    }
    
    
    
    /**
     * Code 7 prefixes for the "ab" entry, consulted only after none of the "kz" prefixes matched.
     */
    private static Set<String> _abhPrefixes = new HashSet<String>();
    
    
    static{
        _abhPrefixes.addAll(Arrays.asList("7940", "7840"));
    }
    
    
    
    
    
    /**
     * Returns the shared fallback entry; getCountryWithID falls back to the same object and caches
     * it for ids it cannot resolve.
     */
    public static CountryInfo getDefault(){
        return _stub;
    }

    
    /**
     * Resolves a raw phone string. Numbers with a leading "+" go through the prefix tables, a
     * string of exactly six characters is treated as an account, and anything else gets the
     * fallback. The string must be non-null, since startsWith is called on it directly. Example:
     * "+7 916 123-45-67" takes the prefix path, while "123456" yields an account entry with
     * "calsatra" as name and both letter codes, a null phone code and 6 for both integers.
     */
    public static CountryInfo getCountryInfo(Context context, String phone){
        // Only the "+" form is parsed for a country. The same digits without the plus, such as
        // "79161234567", skip this branch and, being eleven characters long rather than six, fall
        // through to the fallback.
        if(phone.startsWith("+"))
            return getCountryWithPrefix(context, phone);
        
        
        //account
        if(phone.length() == 6)
            return new CountryInfo(0, "calsatra", "calsatra", "calsatra", null, 6, 6);
        
        // Reached for any string without "+" whose length is not six, the empty string included.
        // The account entry above is built anew on every six-character call rather than cached, so
        // two calls with the same string yield distinct objects.
        return _stub;
    }
    
    /**
     * Finds the entry for a "+" number in three stages: the fixed "kz" and "ab" prefix sets for
     * code 7, the "ca" set for code 1, then a longest-prefix scan over the popular and full lists.
     * The first two stages return newly built entries, while the scan returns members of the
     * cached search list.
     */
    private static CountryInfo getCountryWithPrefix(Context context, String phone){
        // Starts at the fallback, so a number that no phone code starts ends up as the shared
        // stub.
        CountryInfo retInfo = _stub;
        
        // Removes every non-digit, including the "+", spaces, brackets and dashes, so "+1 (705)
        // 555-0100" becomes "17055550100" and can be matched with plain startsWith calls.
        String digits = phone.replaceAll("[^\\d]", "");
        
        
        //Kazakhstan and Abkhazia share code 7
        if(digits.startsWith("7")){
            // Checked before the general scan because "kz" and "ru" share phone code "7" and "ru"
            // comes first in the popular list, so without this check the scan would send every
            // code 7 number to "ru". Example: "79161234567" matches no prefix here, then none of
            // the "ab" ones, and the scan returns "ru".
            for(String prefix : _kazPrefixes){
                if(digits.startsWith(prefix)){
                    // Built fresh on each match with the same values as the "kz" list entry, so
                    // the result equals that entry in content but is a different object.
                    retInfo = new CountryInfo(104, context.getString(R.string.country_name_104), "kz", "kaz", "7", 11, 11);
                    return retInfo;
                }
            }

            // Example: digits "79401234567" start with none of the "kz" prefixes, which all begin
            // with "77", "75" or "73", and then match "7940" here.
            for(String prefix : _abhPrefixes){
                if(digits.startsWith(prefix)){
                    // Same values as the "ab" entry at the head of the full list, again as a new
                    // object.
                    retInfo = new CountryInfo(330, context.getString(R.string.country_name_330), "ab", "", "7", 11, 12);
                    return retInfo;
                }
            }
        }
        
        
        
        // Code 1 gets the same treatment: "us" precedes "ca" in the popular list and both codes
        // are the one digit "1", so this set is the only way a plain code 1 number reaches the
        // "ca" entry.
        if(digits.startsWith("1")){
            for(String prefix : _canPrefixes){
                if(digits.startsWith(prefix)){
                    // Example: "17055550100" starts with "1705", so a new "ca" entry is returned
                    // without building or scanning the search list.
                    retInfo = new CountryInfo(108, context.getString(R.string.country_name_108), "ca", "can", "1", 11, 11);
                    return retInfo;
                }
            }
        }
        
        
        
        
        // Built lazily on the first number that gets past the fixed sets and reused by every later
        // call. Building it calls getPopularCountriesList and getCountriesRawList, which fill
        // their own caches as a side effect.
        if(_searchList == null){
            _searchList = new ArrayList<CountryInfo>();
            
            // Popular entries go first so that, when entries share a code of the same length, the
            // popular one is kept by the scan.
            _searchList.addAll(getPopularCountriesList(context));
            // If getCountriesList has already run, this appends the full list in name order, since
            // that call sorts the cached list in place; ties among same-length codes met in the
            // full list are then settled by name order instead of fill order. The search list is
            // not rebuilt after a later sort.
            _searchList.addAll(getCountriesRawList(context));
        }
        
        // Longest-prefix match: an entry replaces the current result only when its phone code is
        // strictly longer and starts the digits, so among equally long matching codes the earliest
        // wins. Example: "14415551234" is not in the "ca" set, first matches "us" with "1", then
        // the "bm" entry with "1441" replaces it; later code "1" entries are not longer and are
        // skipped.
        for(CountryInfo ci : _searchList){
            // The loop never stops early, so every entry is examined even after a long code has
            // matched; a shorter code found later can never undo that match.
            if(ci.getPhoneCode().length() > retInfo.getPhoneCode().length()){
                // Example: "441481123456" first matches "gb" with "44" from the popular list, and
                // later the "gg" entry with "441481" takes over because six digits beat two.
                if(digits.startsWith(ci.getPhoneCode())){
                    retInfo = ci;
                }
            }
        }
        
        // Either a member of the cached search list, or the stub when no phone code starts the
        // digits.
        return retInfo;
    }


    /**
     * Returns the full table ordered by name, ignoring case. The sort works on the cached list
     * itself, not a copy, so the returned list is the cache; a change a caller makes to it also
     * changes what getCountryWithID scans and what later callers receive.
     */
    public static List<CountryInfo> getCountriesList(Context context){
        List<CountryInfo> retList = getCountriesRawList(context);
        
        // Collections.sort is stable, so entries whose names compare equal keep their relative
        // order. The names come from string resources, so the resulting order follows the language
        // in which the first Context resolved them.
        Collections.sort(retList, new Comparator<CountryInfo>(){
                public int compare(CountryInfo a, CountryInfo b){
                    return a.getName().compareToIgnoreCase(b.getName());
                } 
            }
        );
        
        return retList;
    }
    
    
    
    /**
     * Returns the fixed short list, built on the first call from string resources and cached;
     * every call returns the same list object, so callers share it and a change to it also reaches
     * a search list not yet built.
     */
    public static List<CountryInfo> getPopularCountriesList(Context context){
        // Once cached, the Context argument is ignored, so names stay in the language of the first
        // call.
        if(_popularList != null){
            return _popularList;
        }
        
        
        List<CountryInfo> retList = new ArrayList<CountryInfo>();

        // Order in this list is significant for the prefix scan, which keeps the earliest of
        // equally long codes: "ru" is the first code "7" entry in the search list, so it wins over
        // "kz" and "ab" for any code 7 number the prefix sets do not catch.
        retList.add(new CountryInfo(183, context.getString(R.string.country_name_183), "ru", "rus", "7", 11, 11));
        
        // Listed before "ca", so "us" is the result for every code 1 number that misses the "ca"
        // prefix set and has no longer matching code.
        retList.add(new CountryInfo(214, context.getString(R.string.country_name_214), "us", "usa", "1", 11, 11));
        retList.add(new CountryInfo(108, context.getString(R.string.country_name_108), "ca", "can", "1", 11, 11));
        
        retList.add(new CountryInfo(230, context.getString(R.string.country_name_230), "ua", "ukr", "380", 12, 12));
        retList.add(new CountryInfo(104, context.getString(R.string.country_name_104), "kz", "kaz", "7", 11, 11));
        retList.add(new CountryInfo(71, context.getString(R.string.country_name_71), "ge", "geo", "995", 11, 12));
        retList.add(new CountryInfo(229, context.getString(R.string.country_name_229), "uz", "uzb", "998", 12, 12));
        retList.add(new CountryInfo(227, context.getString(R.string.country_name_227), "tr", "tur", "90", 12, 12));
        retList.add(new CountryInfo(84, context.getString(R.string.country_name_84), "il", "isr", "972", 11, 12));
        retList.add(new CountryInfo(64, context.getString(R.string.country_name_64), "de", "deu", "49", 8, 15));
        retList.add(new CountryInfo(31, context.getString(R.string.country_name_31), "by", "blr", "375", 12, 13));
        retList.add(new CountryInfo(113, context.getString(R.string.country_name_113), "cn", "chn", "86", 7, 14));
        retList.add(new CountryInfo(226, context.getString(R.string.country_name_226), "tm", "tkm", "993", 11, 11));
        retList.add(new CountryInfo(238, context.getString(R.string.country_name_238), "fr", "fra", "33", 11, 11));
        retList.add(new CountryInfo(218, context.getString(R.string.country_name_218), "th", "tha", "66", 10, 11));
        retList.add(new CountryInfo(100, context.getString(R.string.country_name_100), "it", "ita", "39", 0, 13));
        retList.add(new CountryInfo(48, context.getString(R.string.country_name_48), "gb", "gbr", "44", 9, 12));

        
        // The cache is set only after the whole list has been built, so if a getString call
        // throws, the field stays null and the next call builds the list again.
        _popularList = retList;
        return _popularList;
    }
    
    
    /**
     * Full table, built once from string resources and cached in _countriesList. getCountriesList
     * sorts it, getCountryWithID scans it for ids, and the prefix scan copies its entries into the
     * search list after the popular ones.
     */
    private static List<CountryInfo> getCountriesRawList(Context context){
        // Returns the cached object itself, whose order may already have been changed to name
        // order by getCountriesList.
        if(_countriesList != null){
            return _countriesList;
        }
        
        
        // Fill order matters only where it settles ties among equally long codes in the prefix
        // scan and in getCountryWithID's first-match loop; getCountriesList replaces it with name
        // order.
        List<CountryInfo> retList = new ArrayList<CountryInfo>();
        // The "ab" entry shares the one-digit code "7", so in the scan it never beats "ru", which
        // is met first; numbers reach it through the "ab" prefix set instead.
        retList.add(new CountryInfo(330, context.getString(R.string.country_name_330), "ab", "", "7", 11, 12));
        retList.add(new CountryInfo(26, context.getString(R.string.country_name_26), "af", "afg", "93", 11, 11));
        retList.add(new CountryInfo(12, context.getString(R.string.country_name_12), "al", "alb", "355", 12, 12));
        retList.add(new CountryInfo(13, context.getString(R.string.country_name_13), "dz", "dza", "213", 11, 12));
        retList.add(new CountryInfo(15, context.getString(R.string.country_name_15), "as", "asm", "1684", 11, 11));
        retList.add(new CountryInfo(18, context.getString(R.string.country_name_18), "ad", "and", "376", 9, 12));
        retList.add(new CountryInfo(17, context.getString(R.string.country_name_17), "ao", "ago", "244", 12, 12));
        retList.add(new CountryInfo(16, context.getString(R.string.country_name_16), "ai", "aia", "1264", 11, 11));
        // A four-digit code here and the three-digit "672" further down can both start the same
        // digits; the scan keeps the longer one whatever their positions, so the order of such
        // pairs does not matter.
        retList.add(new CountryInfo(282, context.getString(R.string.country_name_282), "aq", "ata", "6721", 9, 9));
        retList.add(new CountryInfo(279, context.getString(R.string.country_name_279), "ag", "atg", "1268", 11, 11));
        retList.add(new CountryInfo(22, context.getString(R.string.country_name_22), "ar", "arg", "54", 12, 12));
        retList.add(new CountryInfo(23, context.getString(R.string.country_name_23), "am", "arm", "374", 11, 11));
        retList.add(new CountryInfo(24, context.getString(R.string.country_name_24), "aw", "abw", "297", 10, 10));
        // This entry and the one with id 170 both carry "sh" and "shn", so the letter codes are
        // not unique keys; ids and phone codes tell the two apart.
        retList.add(new CountryInfo(25, context.getString(R.string.country_name_25), "sh", "shn", "247", 7, 7));
        retList.add(new CountryInfo(9, context.getString(R.string.country_name_9), "au", "aus", "61", 6, 16));
        retList.add(new CountryInfo(10, context.getString(R.string.country_name_10), "at", "aut", "43", 6, 15));
        retList.add(new CountryInfo(11, context.getString(R.string.country_name_11), "az", "aze", "994", 11, 12));
        retList.add(new CountryInfo(27, context.getString(R.string.country_name_27), "bs", "bhs", "1242", 11, 11));
        retList.add(new CountryInfo(30, context.getString(R.string.country_name_30), "bh", "bhr", "973", 11, 11));
        retList.add(new CountryInfo(28, context.getString(R.string.country_name_28), "bd", "bgd", "880", 9, 13));
        retList.add(new CountryInfo(280, context.getString(R.string.country_name_280), "bb", "brb", "1246", 11, 11));
        retList.add(new CountryInfo(31, context.getString(R.string.country_name_31), "by", "blr", "375", 12, 13));
        retList.add(new CountryInfo(33, context.getString(R.string.country_name_33), "be", "bel", "32", 10, 11));
        retList.add(new CountryInfo(32, context.getString(R.string.country_name_32), "bz", "blz", "501", 10, 10));
        retList.add(new CountryInfo(34, context.getString(R.string.country_name_34), "bj", "ben", "229", 11, 11));
        retList.add(new CountryInfo(35, context.getString(R.string.country_name_35), "bm", "bmu", "1441", 11, 11));
        retList.add(new CountryInfo(45, context.getString(R.string.country_name_45), "bt", "btn", "975", 10, 11));
        retList.add(new CountryInfo(37, context.getString(R.string.country_name_37), "bo", "bol", "591", 11, 11));
        retList.add(new CountryInfo(38, context.getString(R.string.country_name_38), "ba", "bih", "387", 11, 11));
        retList.add(new CountryInfo(39, context.getString(R.string.country_name_39), "bw", "bwa", "267", 10, 11));
        retList.add(new CountryInfo(40, context.getString(R.string.country_name_40), "br", "bra", "55", 12, 12));
        retList.add(new CountryInfo(41, context.getString(R.string.country_name_41), "vg", "vgb", "1284", 11, 11));
        retList.add(new CountryInfo(42, context.getString(R.string.country_name_42), "bn", "brn", "673", 10, 10));
        retList.add(new CountryInfo(36, context.getString(R.string.country_name_36), "bg", "bgr", "359", 10, 12));
        retList.add(new CountryInfo(43, context.getString(R.string.country_name_43), "bf", "bfa", "226", 11, 11));
        retList.add(new CountryInfo(44, context.getString(R.string.country_name_44), "bi", "bdi", "257", 11, 11));
        retList.add(new CountryInfo(106, context.getString(R.string.country_name_106), "kh", "khm", "855", 11, 11));
        retList.add(new CountryInfo(107, context.getString(R.string.country_name_107), "cm", "cmr", "237", 11, 11));
        retList.add(new CountryInfo(108, context.getString(R.string.country_name_108), "ca", "can", "1", 11, 11));
        retList.add(new CountryInfo(103, context.getString(R.string.country_name_103), "cv", "cpv", "238", 10, 10));
        retList.add(new CountryInfo(284, context.getString(R.string.country_name_284), "ky", "cym", "1345", 11, 11));
        retList.add(new CountryInfo(243, context.getString(R.string.country_name_243), "cf", "caf", "236", 11, 11));
        retList.add(new CountryInfo(244, context.getString(R.string.country_name_244), "td", "tcd", "235", 9, 10));
        retList.add(new CountryInfo(247, context.getString(R.string.country_name_247), "cl", "chl", "56", 10, 11));
        retList.add(new CountryInfo(113, context.getString(R.string.country_name_113), "cn", "chn", "86", 7, 14));
        retList.add(new CountryInfo(115, context.getString(R.string.country_name_115), "cc", "cck", "61891", 0, 0));
        retList.add(new CountryInfo(116, context.getString(R.string.country_name_116), "co", "col", "57", 10, 12));
        retList.add(new CountryInfo(118, context.getString(R.string.country_name_118), "km", "com", "269", 10, 10));
        retList.add(new CountryInfo(119, context.getString(R.string.country_name_119), "cg", "cog", "242", 9, 10));
        retList.add(new CountryInfo(167, context.getString(R.string.country_name_167), "ck", "cok", "682", 8, 8));
        retList.add(new CountryInfo(120, context.getString(R.string.country_name_120), "cr", "cri", "506", 11, 11));
        retList.add(new CountryInfo(121, context.getString(R.string.country_name_121), "ci", "civ", "225", 11, 11));
        retList.add(new CountryInfo(242, context.getString(R.string.country_name_242), "hr", "hrv", "385", 11, 15));
        retList.add(new CountryInfo(122, context.getString(R.string.country_name_122), "cu", "cub", "53", 8, 10));
        retList.add(new CountryInfo(111, context.getString(R.string.country_name_111), "cy", "cyp", "357", 11, 14));
        retList.add(new CountryInfo(246, context.getString(R.string.country_name_246), "cz", "cze", "420", 12, 12));
        retList.add(new CountryInfo(270, context.getString(R.string.country_name_270), "cd", "cod", "243", 8, 12));
        retList.add(new CountryInfo(73, context.getString(R.string.country_name_73), "dk", "dnk", "45", 10, 10));
        retList.add(new CountryInfo(75, context.getString(R.string.country_name_75), "dg", "dga", "246", 10, 10));
        retList.add(new CountryInfo(74, context.getString(R.string.country_name_74), "dj", "dji", "253", 9, 9));
        retList.add(new CountryInfo(76, context.getString(R.string.country_name_76), "dm", "dma", "1767", 11, 11));
        retList.add(new CountryInfo(77, context.getString(R.string.country_name_77), "do", "dom", "1829", 11, 11));
        retList.add(new CountryInfo(251, context.getString(R.string.country_name_251), "ec", "ecu", "593", 11, 11));
        retList.add(new CountryInfo(78, context.getString(R.string.country_name_78), "eg", "egy", "20", 9, 11));
        retList.add(new CountryInfo(253, context.getString(R.string.country_name_253), "sv", "slv", "503", 10, 14));
        retList.add(new CountryInfo(252, context.getString(R.string.country_name_252), "cq", "cnq", "240", 9, 9));
        retList.add(new CountryInfo(254, context.getString(R.string.country_name_254), "er", "eri", "291", 10, 10));
        retList.add(new CountryInfo(255, context.getString(R.string.country_name_255), "ee", "est", "372", 10, 13));
        retList.add(new CountryInfo(256, context.getString(R.string.country_name_256), "et", "eth", "251", 12, 12));
        retList.add(new CountryInfo(233, context.getString(R.string.country_name_233), "fo", "fro", "298", 9, 9));
        retList.add(new CountryInfo(237, context.getString(R.string.country_name_237), "fk", "flk", "500", 8, 8));
        retList.add(new CountryInfo(234, context.getString(R.string.country_name_234), "fj", "fji", "679", 10, 10));
        retList.add(new CountryInfo(236, context.getString(R.string.country_name_236), "fi", "fin", "358", 8, 15));
        retList.add(new CountryInfo(238, context.getString(R.string.country_name_238), "fr", "fra", "33", 11, 11));
        retList.add(new CountryInfo(268, context.getString(R.string.country_name_268), "gf", "guf", "594", 12, 12));
        retList.add(new CountryInfo(240, context.getString(R.string.country_name_240), "pf", "pyf", "689", 9, 9));
        retList.add(new CountryInfo(54, context.getString(R.string.country_name_54), "ga", "gab", "241", 9, 10));
        retList.add(new CountryInfo(58, context.getString(R.string.country_name_58), "gm", "gmb", "220", 10, 10));
        retList.add(new CountryInfo(71, context.getString(R.string.country_name_71), "ge", "geo", "995", 11, 12));
        retList.add(new CountryInfo(64, context.getString(R.string.country_name_64), "de", "deu", "49", 8, 15));
        retList.add(new CountryInfo(59, context.getString(R.string.country_name_59), "gh", "gha", "233", 8, 12));
        retList.add(new CountryInfo(65, context.getString(R.string.country_name_65), "gi", "gib", "350", 11, 11));
        retList.add(new CountryInfo(70, context.getString(R.string.country_name_70), "gr", "grc", "30", 12, 12));
        retList.add(new CountryInfo(69, context.getString(R.string.country_name_69), "gl", "grl", "299", 9, 9));
        retList.add(new CountryInfo(68, context.getString(R.string.country_name_68), "gd", "grd", "1473", 11, 11));
        retList.add(new CountryInfo(60, context.getString(R.string.country_name_60), "gp", "glp", "590", 12, 12));
        retList.add(new CountryInfo(72, context.getString(R.string.country_name_72), "gu", "gum", "1671", 11, 11));
        retList.add(new CountryInfo(61, context.getString(R.string.country_name_61), "gt", "gtm", "502", 11, 11));
        retList.add(new CountryInfo(331, context.getString(R.string.country_name_331), "gg", "ggy", "441481", 0, 0));
        retList.add(new CountryInfo(62, context.getString(R.string.country_name_62), "gn", "gin", "224", 11, 11));
        retList.add(new CountryInfo(63, context.getString(R.string.country_name_63), "gw", "gnb", "245", 10, 10));
        retList.add(new CountryInfo(57, context.getString(R.string.country_name_57), "gy", "guy", "592", 10, 10));
        retList.add(new CountryInfo(56, context.getString(R.string.country_name_56), "ht", "hti", "509", 11, 11));
        retList.add(new CountryInfo(66, context.getString(R.string.country_name_66), "hn", "hnd", "504", 10, 11));
        retList.add(new CountryInfo(67, context.getString(R.string.country_name_67), "hk", "hkg", "852", 7, 12));
        retList.add(new CountryInfo(49, context.getString(R.string.country_name_49), "hu", "hun", "36", 10, 11));
        retList.add(new CountryInfo(98, context.getString(R.string.country_name_98), "is", "isl", "354", 10, 12));
        retList.add(new CountryInfo(85, context.getString(R.string.country_name_85), "in", "ind", "91", 9, 12));
        retList.add(new CountryInfo(86, context.getString(R.string.country_name_86), "id", "idn", "62", 7, 12));
        retList.add(new CountryInfo(94, context.getString(R.string.country_name_94), "ir", "irn", "98", 8, 12));
        retList.add(new CountryInfo(93, context.getString(R.string.country_name_93), "iq", "irq", "964", 11, 13));
        retList.add(new CountryInfo(97, context.getString(R.string.country_name_97), "ie", "irl", "353", 10, 14));
        // Shares "34" with the "es" entry below; in the scan the one met first in the full list is
        // kept, which is this one in fill order and whichever name sorts first once
        // getCountriesList has run.
        retList.add(new CountryInfo(274, context.getString(R.string.country_name_274), "ic", "", "34", 11, 11));
        retList.add(new CountryInfo(84, context.getString(R.string.country_name_84), "il", "isr", "972", 11, 12));
        retList.add(new CountryInfo(100, context.getString(R.string.country_name_100), "it", "ita", "39", 0, 13));
        retList.add(new CountryInfo(259, context.getString(R.string.country_name_259), "jm", "jam", "1876", 11, 11));
        retList.add(new CountryInfo(260, context.getString(R.string.country_name_260), "jp", "jpn", "81", 11, 12));
        retList.add(new CountryInfo(92, context.getString(R.string.country_name_92), "jo", "jor", "962", 8, 12));
        retList.add(new CountryInfo(104, context.getString(R.string.country_name_104), "kz", "kaz", "7", 11, 11));
        retList.add(new CountryInfo(110, context.getString(R.string.country_name_110), "ke", "ken", "254", 9, 13));
        retList.add(new CountryInfo(112, context.getString(R.string.country_name_112), "ki", "kir", "686", 8, 8));
        retList.add(new CountryInfo(114, context.getString(R.string.country_name_114), "kp", "prk", "850", 10, 13));
        retList.add(new CountryInfo(123, context.getString(R.string.country_name_123), "kw", "kwt", "965", 10, 11));
        retList.add(new CountryInfo(124, context.getString(R.string.country_name_124), "kg", "kgz", "996", 12, 12));
        retList.add(new CountryInfo(125, context.getString(R.string.country_name_125), "la", "lao", "856", 11, 12));
        retList.add(new CountryInfo(126, context.getString(R.string.country_name_126), "lv", "lva", "371", 10, 11));
        retList.add(new CountryInfo(129, context.getString(R.string.country_name_129), "lb", "lbn", "961", 10, 11));
        retList.add(new CountryInfo(127, context.getString(R.string.country_name_127), "ls", "lso", "266", 11, 11));
        retList.add(new CountryInfo(128, context.getString(R.string.country_name_128), "lr", "lbr", "231", 10, 11));
        retList.add(new CountryInfo(130, context.getString(R.string.country_name_130), "ly", "lby", "218", 11, 12));
        retList.add(new CountryInfo(132, context.getString(R.string.country_name_132), "li", "lie", "423", 10, 12));
        retList.add(new CountryInfo(131, context.getString(R.string.country_name_131), "lt", "ltu", "370", 11, 11));
        retList.add(new CountryInfo(133, context.getString(R.string.country_name_133), "lu", "lux", "352", 7, 14));
        retList.add(new CountryInfo(21, context.getString(R.string.country_name_21), "mo", "mac", "853", 10, 11));
        retList.add(new CountryInfo(137, context.getString(R.string.country_name_137), "mk", "mkd", "389", 11, 11));
        retList.add(new CountryInfo(136, context.getString(R.string.country_name_136), "mg", "mdg", "261", 12, 13));
        retList.add(new CountryInfo(138, context.getString(R.string.country_name_138), "mw", "mwi", "265", 10, 11));
        retList.add(new CountryInfo(139, context.getString(R.string.country_name_139), "my", "mys", "60", 9, 11));
        retList.add(new CountryInfo(141, context.getString(R.string.country_name_141), "mv", "mdv", "960", 10, 10));
        retList.add(new CountryInfo(140, context.getString(R.string.country_name_140), "ml", "mli", "223", 11, 11));
        retList.add(new CountryInfo(142, context.getString(R.string.country_name_142), "mt", "mlt", "356", 11, 11));
        retList.add(new CountryInfo(144, context.getString(R.string.country_name_144), "mh", "mhl", "692", 10, 10));
        retList.add(new CountryInfo(278, context.getString(R.string.country_name_278), "mq", "mtq", "596", 12, 12));
        retList.add(new CountryInfo(135, context.getString(R.string.country_name_135), "mr", "mrt", "222", 10, 10));
        retList.add(new CountryInfo(134, context.getString(R.string.country_name_134), "mu", "mus", "230", 10, 10));
        retList.add(new CountryInfo(145, context.getString(R.string.country_name_145), "mx", "mex", "52", 12, 12));
        retList.add(new CountryInfo(146, context.getString(R.string.country_name_146), "fm", "fsm", "691", 10, 10));
        retList.add(new CountryInfo(148, context.getString(R.string.country_name_148), "md", "mda", "373", 11, 11));
        retList.add(new CountryInfo(149, context.getString(R.string.country_name_149), "mc", "mco", "377", 8, 12));
        retList.add(new CountryInfo(150, context.getString(R.string.country_name_150), "mn", "mng", "976", 10, 11));
        retList.add(new CountryInfo(245, context.getString(R.string.country_name_245), "me", "mne", "382", 7, 15));
        retList.add(new CountryInfo(151, context.getString(R.string.country_name_151), "ms", "msr", "1664", 11, 11));
        retList.add(new CountryInfo(143, context.getString(R.string.country_name_143), "ma", "mar", "212", 12, 12));
        retList.add(new CountryInfo(147, context.getString(R.string.country_name_147), "mz", "moz", "258", 11, 12));
        retList.add(new CountryInfo(152, context.getString(R.string.country_name_152), "mm", "mmr", "95", 9, 11));
        retList.add(new CountryInfo(153, context.getString(R.string.country_name_153), "na", "nam", "264", 9, 13));
        retList.add(new CountryInfo(154, context.getString(R.string.country_name_154), "nr", "nru", "674", 7, 10));
        retList.add(new CountryInfo(155, context.getString(R.string.country_name_155), "np", "npl", "977", 11, 12));
        retList.add(new CountryInfo(159, context.getString(R.string.country_name_159), "nl", "nld", "31", 11, 11));
        retList.add(new CountryInfo(261, context.getString(R.string.country_name_261), "an", "ant", "599", 9, 11));
        retList.add(new CountryInfo(162, context.getString(R.string.country_name_162), "nc", "ncl", "687", 9, 9));
        retList.add(new CountryInfo(161, context.getString(R.string.country_name_161), "nz", "nzl", "64", 5, 12));
        retList.add(new CountryInfo(160, context.getString(R.string.country_name_160), "ni", "nic", "505", 11, 11));
        retList.add(new CountryInfo(157, context.getString(R.string.country_name_157), "ng", "nga", "234", 10, 13));
        retList.add(new CountryInfo(156, context.getString(R.string.country_name_156), "ne", "ner", "227", 11, 11));
        retList.add(new CountryInfo(169, context.getString(R.string.country_name_169), "nu", "niu", "683", 7, 7));
        retList.add(new CountryInfo(164, context.getString(R.string.country_name_164), "nf", "nfk", "672", 9, 9));
        retList.add(new CountryInfo(163, context.getString(R.string.country_name_163), "no", "nor", "47", 7, 10));
        retList.add(new CountryInfo(197, context.getString(R.string.country_name_197), "mp", "mnp", "1670", 11, 11));
        retList.add(new CountryInfo(166, context.getString(R.string.country_name_166), "om", "omn", "968", 10, 11));
        retList.add(new CountryInfo(172, context.getString(R.string.country_name_172), "pk", "pak", "92", 10, 13));
        retList.add(new CountryInfo(173, context.getString(R.string.country_name_173), "pw", "plw", "680", 10, 10));
        retList.add(new CountryInfo(174, context.getString(R.string.country_name_174), "ps", "pse", "970", 0, 0));
        retList.add(new CountryInfo(175, context.getString(R.string.country_name_175), "pa", "pan", "507", 10, 11));
        retList.add(new CountryInfo(176, context.getString(R.string.country_name_176), "pg", "png", "675", 7, 14));
        retList.add(new CountryInfo(177, context.getString(R.string.country_name_177), "py", "pry", "595", 8, 12));
        retList.add(new CountryInfo(178, context.getString(R.string.country_name_178), "pe", "per", "51", 10, 13));
        retList.add(new CountryInfo(235, context.getString(R.string.country_name_235), "ph", "phl", "63", 10, 12));
        retList.add(new CountryInfo(179, context.getString(R.string.country_name_179), "pl", "pol", "48", 8, 11));
        retList.add(new CountryInfo(180, context.getString(R.string.country_name_180), "pt", "prt", "351", 12, 14));
        retList.add(new CountryInfo(283, context.getString(R.string.country_name_283), "pr", "pri", "1787", 11, 11));
        retList.add(new CountryInfo(109, context.getString(R.string.country_name_109), "qa", "qat", "974", 9, 13));
        retList.add(new CountryInfo(182, context.getString(R.string.country_name_182), "re", "reu", "262", 12, 12));
        retList.add(new CountryInfo(192, context.getString(R.string.country_name_192), "ro", "rou", "40", 11, 11));
        retList.add(new CountryInfo(183, context.getString(R.string.country_name_183), "ru", "rus", "7", 11, 11));
        retList.add(new CountryInfo(191, context.getString(R.string.country_name_191), "rw", "rwa", "250", 12, 12));
        retList.add(new CountryInfo(203, context.getString(R.string.country_name_203), "lc", "lca", "1758", 11, 11));
        retList.add(new CountryInfo(200, context.getString(R.string.country_name_200), "pm", "spm", "508", 9, 9));
        retList.add(new CountryInfo(201, context.getString(R.string.country_name_201), "vc", "vct", "1784", 11, 11));
        retList.add(new CountryInfo(82, context.getString(R.string.country_name_82), "ws", "wsm", "685", 6, 10));
        retList.add(new CountryInfo(193, context.getString(R.string.country_name_193), "sm", "smr", "378", 9, 13));
        retList.add(new CountryInfo(194, context.getString(R.string.country_name_194), "st", "stp", "239", 10, 10));
        retList.add(new CountryInfo(195, context.getString(R.string.country_name_195), "sa", "sau", "966", 11, 12));
        retList.add(new CountryInfo(199, context.getString(R.string.country_name_199), "sn", "sen", "221", 12, 12));
        retList.add(new CountryInfo(204, context.getString(R.string.country_name_204), "rs", "rsb", "381", 7, 15));
        retList.add(new CountryInfo(198, context.getString(R.string.country_name_198), "sc", "syc", "248", 9, 9));
        retList.add(new CountryInfo(215, context.getString(R.string.country_name_215), "sl", "sle", "232", 11, 11));
        retList.add(new CountryInfo(205, context.getString(R.string.country_name_205), "sg", "sgp", "65", 10, 14));
        retList.add(new CountryInfo(207, context.getString(R.string.country_name_207), "sk", "svk", "421", 7, 12));
        retList.add(new CountryInfo(208, context.getString(R.string.country_name_208), "si", "svn", "386", 11, 11));
        retList.add(new CountryInfo(209, context.getString(R.string.country_name_209), "sb", "slb", "677", 8, 8));
        retList.add(new CountryInfo(210, context.getString(R.string.country_name_210), "so", "som", "252", 8, 11));
        retList.add(new CountryInfo(257, context.getString(R.string.country_name_257), "za", "zaf", "27", 11, 11));
        retList.add(new CountryInfo(258, context.getString(R.string.country_name_258), "kr", "kor", "82", 10, 12));
        // Two entries carry "sd": this one with an empty three-letter code and another with id 212
        // and a different phone code.
        retList.add(new CountryInfo(332, context.getString(R.string.country_name_332), "sd", "", "211", 0, 0));
        retList.add(new CountryInfo(99, context.getString(R.string.country_name_99), "es", "esp", "34", 11, 11));
        retList.add(new CountryInfo(250, context.getString(R.string.country_name_250), "lk", "lka", "94", 11, 11));
        retList.add(new CountryInfo(170, context.getString(R.string.country_name_170), "sh", "shn", "290", 7, 7));
        retList.add(new CountryInfo(202, context.getString(R.string.country_name_202), "kn", "kna", "1869", 11, 11));
        retList.add(new CountryInfo(212, context.getString(R.string.country_name_212), "sd", "sdn", "249", 12, 12));
        retList.add(new CountryInfo(213, context.getString(R.string.country_name_213), "sr", "sur", "597", 9, 10));
        retList.add(new CountryInfo(196, context.getString(R.string.country_name_196), "sz", "swz", "268", 10, 11));
        retList.add(new CountryInfo(249, context.getString(R.string.country_name_249), "se", "swe", "46", 9, 15));
        retList.add(new CountryInfo(248, context.getString(R.string.country_name_248), "ch", "che", "41", 6, 14));
        retList.add(new CountryInfo(206, context.getString(R.string.country_name_206), "sy", "syr", "963", 11, 13));
        retList.add(new CountryInfo(217, context.getString(R.string.country_name_217), "tw", "twn", "886", 11, 12));
        retList.add(new CountryInfo(216, context.getString(R.string.country_name_216), "tj", "tjk", "992", 12, 12));
        retList.add(new CountryInfo(219, context.getString(R.string.country_name_219), "tz", "tza", "255", 12, 12));
        retList.add(new CountryInfo(218, context.getString(R.string.country_name_218), "th", "tha", "66", 10, 11));
        retList.add(new CountryInfo(52, context.getString(R.string.country_name_52), "tl", "tls", "670", 10, 10));
        retList.add(new CountryInfo(220, context.getString(R.string.country_name_220), "tg", "tgo", "228", 11, 11));
        retList.add(new CountryInfo(221, context.getString(R.string.country_name_221), "tk", "tkl", "690", 7, 7));
        retList.add(new CountryInfo(171, context.getString(R.string.country_name_171), "to", "ton", "676", 8, 10));
        retList.add(new CountryInfo(222, context.getString(R.string.country_name_222), "tt", "tto", "1868", 11, 11));
        retList.add(new CountryInfo(224, context.getString(R.string.country_name_224), "tn", "tun", "216", 11, 11));
        retList.add(new CountryInfo(227, context.getString(R.string.country_name_227), "tr", "tur", "90", 12, 12));
        retList.add(new CountryInfo(226, context.getString(R.string.country_name_226), "tm", "tkm", "993", 11, 11));
        retList.add(new CountryInfo(168, context.getString(R.string.country_name_168), "tc", "tca", "1649", 11, 11));
        retList.add(new CountryInfo(223, context.getString(R.string.country_name_223), "tv", "tuv", "688", 8, 9));
        retList.add(new CountryInfo(228, context.getString(R.string.country_name_228), "ug", "uga", "256", 12, 12));
        retList.add(new CountryInfo(230, context.getString(R.string.country_name_230), "ua", "ukr", "380", 12, 12));
        retList.add(new CountryInfo(165, context.getString(R.string.country_name_165), "ae", "are", "971", 11, 12));
        retList.add(new CountryInfo(48, context.getString(R.string.country_name_48), "gb", "gbr", "44", 9, 12));
        retList.add(new CountryInfo(232, context.getString(R.string.country_name_232), "uy", "ury", "598", 7, 14));
        retList.add(new CountryInfo(214, context.getString(R.string.country_name_214), "us", "usa", "1", 11, 11));
        retList.add(new CountryInfo(14, context.getString(R.string.country_name_14), "vi", "vir", "1340", 11, 11));
        retList.add(new CountryInfo(229, context.getString(R.string.country_name_229), "uz", "uzb", "998", 12, 12));
        retList.add(new CountryInfo(46, context.getString(R.string.country_name_46), "vu", "vut", "678", 8, 10));
        retList.add(new CountryInfo(47, context.getString(R.string.country_name_47), "va", "vat", "379", 0, 0));
        retList.add(new CountryInfo(50, context.getString(R.string.country_name_50), "ve", "ven", "58", 12, 12));
        retList.add(new CountryInfo(53, context.getString(R.string.country_name_53), "vn", "vnm", "84", 9, 12));
        retList.add(new CountryInfo(231, context.getString(R.string.country_name_231), "wf", "wlf", "681", 9, 9));
        retList.add(new CountryInfo(101, context.getString(R.string.country_name_101), "ye", "yem", "967", 9, 12));
        retList.add(new CountryInfo(80, context.getString(R.string.country_name_80), "zm", "zmb", "260", 12, 12));
        retList.add(new CountryInfo(83, context.getString(R.string.country_name_83), "zw", "zwe", "263", 8, 12));
        
        // As with the popular list, the field is assigned only after the whole build succeeds.
        _countriesList = retList;

        return _countriesList;
    }
    
    
    /**
     * Per-id cache filled by getCountryWithID. It stores misses as well, mapping an unknown id to
     * the stub, so the full list is scanned at most once for each id.
     */
    private static Map<Integer, CountryInfo> sCountryForIdLookupMap = new HashMap<Integer, CountryInfo>();

    /**
     * Looks an entry up by numeric id: the cache first, then a linear scan of the full list, then
     * the special id 328, then the stub. Example: the first call with 104 scans until the "kz"
     * entry, caches it, and every later call with 104 returns that same object from the map
     * without scanning.
     */
    public static CountryInfo getCountryWithID(Context context, int id){
        Integer countryIdInteger = Integer.valueOf(id);
        // A null from the map means this id has not been looked up before, since every resolved
        // id, unknown ones included, is stored with a non-null value.
        CountryInfo ret = sCountryForIdLookupMap.get(countryIdInteger);
        if (ret == null) {
            // May build the full list here, filling _countriesList as a side effect.
            List<CountryInfo> lookupList = getCountriesRawList(context);
	        for(CountryInfo ci : lookupList){
	            // The first entry with this id in the list's current order wins, so a sort by
	            // getCountriesList could change which entry is returned only if two entries shared
	            // an id.
	            if(ci.getID() == id){
	                ret = ci;
	                break;
	            }
	        }
	
	        // Special case:  "account"
	        if(id == 328)
	            ret = new CountryInfo(328, context.getString(R.string.country_name_328), "calsatra", "calsatra", "8835100149", 0, 0);

	        // Any id still unresolved, such as 0 or a negative number, maps to the shared stub,
	        // and that mapping is cached like any other.
	        if(ret == null)
	            ret = getDefault();
	        
            // Caching the special 328 entry here means it is built once with the first Context's
            // string, unlike the account entry in getCountryInfo, which is rebuilt on every call.
            sCountryForIdLookupMap.put(countryIdInteger, ret);
        }
        // Never null: a full-list entry, the special entry, or the stub.
        return ret;
    }

}
