/*
 * Holds a fixed set of ten billing countries built from static code-and-name tables. Each country
 * carries whether a postal code is required, what its regions are called and its list of regions.
 * allBillingCountries creates fresh instances on every call and sorts them by name, and
 * findBillingCountryById searches such a list. Instances compare equal by country code alone, so
 * copies from separate calls match in equals, hashCode and collections.
 */
package com.dalredex.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A country a card can be billed in, with its regions (states, provinces or counties). */
public class BillingCountry implements Serializable {
    /**
     * Pins the serialized-form version, so stored instances stay readable while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each row holds a region code followed by its display name, and the constructor turns every
     * row into a State.
     */
    private static final String[][] US_STATES = {
        {"AL", "Alabama"}, {"AK", "Alaska"}, {"AZ", "Arizona"}, {"AR", "Arkansas"},
        {"CA", "California"}, {"CO", "Colorado"}, {"CT", "Connecticut"}, {"DE", "Delaware"},
        {"DC", "District of Columbia"}, {"FL", "Florida"}, {"GA", "Georgia"}, {"HI", "Hawaii"},
        {"ID", "Idaho"}, {"IL", "Illinois"}, {"IN", "Indiana"}, {"IA", "Iowa"}, {"KS", "Kansas"},
        {"KY", "Kentucky"}, {"LA", "Louisiana"}, {"ME", "Maine"}, {"MD", "Maryland"},
        {"MA", "Massachusetts"}, {"MI", "Michigan"}, {"MN", "Minnesota"}, {"MS", "Mississippi"},
        {"MO", "Missouri"}, {"MT", "Montana"}, {"NE", "Nebraska"}, {"NV", "Nevada"},
        {"NH", "New Hampshire"}, {"NJ", "New Jersey"}, {"NM", "New Mexico"}, {"NY", "New York"},
        {"NC", "North Carolina"}, {"ND", "North Dakota"}, {"OH", "Ohio"}, {"OK", "Oklahoma"},
        {"OR", "Oregon"}, {"PA", "Pennsylvania"}, {"RI", "Rhode Island"}, {"SC", "South Carolina"},
        {"SD", "South Dakota"}, {"TN", "Tennessee"}, {"TX", "Texas"}, {"UT", "Utah"},
        {"VT", "Vermont"}, {"VA", "Virginia"}, {"WA", "Washington"}, {"WV", "West Virginia"},
        {"WI", "Wisconsin"}, {"WY", "Wyoming"}
    };
    private static final String[][] CA_PROVINCES = {
        {"AB", "Alberta"}, {"BC", "British Columbia"}, {"MB", "Manitoba"}, {"NB", "New Brunswick"},
        {"NL", "Newfoundland and Labrador"}, {"NT", "Northwest Territories"}, {"NS", "Nova Scotia"},
        {"NU", "Nunavut"}, {"ON", "Ontario"}, {"PE", "Prince Edward Island"}, {"QC", "Quebec"},
        {"SK", "Saskatchewan"}, {"YT", "Yukon"}
    };
    private static final String[][] GB_COUNTIES = {
        {"CON", "Cornwall"}, {"DEV", "Devon"}, {"ESS", "Essex"}, {"FIF", "Fife"},
        {"HAM", "Hampshire"}, {"KEN", "Kent"}, {"LAN", "Lancashire"}, {"NFK", "Norfolk"},
        {"NYK", "North Yorkshire"}, {"SRY", "Surrey"}
    };
    private static final String[][] IE_COUNTIES = {
        {"CE", "Clare"}, {"CO", "Cork"}, {"D", "Dublin"}, {"G", "Galway"}, {"KY", "Kerry"},
        {"KE", "Kildare"}, {"LK", "Limerick"}, {"WW", "Wicklow"}
    };
    private static final String[][] AU_STATES = {
        {"ACT", "Australian Capital Territory"}, {"NSW", "New South Wales"},
        {"NT", "Northern Territory"}, {"QLD", "Queensland"}, {"SA", "South Australia"},
        {"TAS", "Tasmania"}, {"VIC", "Victoria"}, {"WA", "Western Australia"}
    };
    /**
     * Countries without a region list use this empty table, so their regions list is empty rather
     * than null.
     */
    private static final String[][] NO_REGIONS = {};

    private String id;
    private String name;
    private boolean postalCodeRequired;
    private RegionType regionType;
    private List<State> regions;

    private BillingCountry(String id, String name, boolean postalCodeRequired, RegionType regionType,
            String[][] regionTable) {
        this.id = id;
        this.name = name;
        this.postalCodeRequired = postalCodeRequired;
        this.regionType = regionType;
        this.regions = new ArrayList<State>(regionTable.length);
        for (String[] region : regionTable) {
            // Column 0 becomes the State's first argument and column 1 its second, so {"TX",
            // "Texas"} yields new State("TX", "Texas").
            regions.add(new State(region[0], region[1]));
        }
    }

    /** A new list of every billing country, sorted by name. */
    public static List<BillingCountry> allBillingCountries() {
        List<BillingCountry> countries = new ArrayList<BillingCountry>();
        countries.add(new BillingCountry("AU", "Australia", true, RegionType.STATE, AU_STATES));
        countries.add(new BillingCountry("CA", "Canada", true, RegionType.PROVINCE, CA_PROVINCES));
        countries.add(new BillingCountry("FR", "France", false, RegionType.UNKNOWN, NO_REGIONS));
        countries.add(new BillingCountry("DE", "Germany", false, RegionType.UNKNOWN, NO_REGIONS));
        countries.add(new BillingCountry("IE", "Ireland", false, RegionType.COUNTY, IE_COUNTIES));
        countries.add(new BillingCountry("JP", "Japan", false, RegionType.UNKNOWN, NO_REGIONS));
        countries.add(new BillingCountry("MX", "Mexico", false, RegionType.UNKNOWN, NO_REGIONS));
        countries.add(new BillingCountry("NZ", "New Zealand", false, RegionType.UNKNOWN, NO_REGIONS));
        countries.add(new BillingCountry("GB", "United Kingdom", true, RegionType.COUNTY, GB_COUNTIES));
        countries.add(new BillingCountry("US", "United States", true, RegionType.STATE, US_STATES));
        // The entries are already added in name order, and the sort keeps that rule wherever a
        // country is inserted; String.compareTo is case-sensitive and orders by character code.
        Collections.sort(countries, new Comparator<BillingCountry>() {
            @Override
            public int compare(BillingCountry first, BillingCountry second) {
                return first.name.compareTo(second.name);
            }
        });
        return countries;
    }

    /** The country with this ISO code, or null when there is none. */
    public static BillingCountry findBillingCountryById(String id) {
        // Builds and sorts the full list on each lookup. The match is exact and case-sensitive, so
        // "us" returns null, and a null id also returns null because equals(null) is false.
        for (BillingCountry country : allBillingCountries()) {
            if (country.id.equals(id)) {
                return country;
            }
        }
        return null;
    }

    /** The ISO 3166 two-letter country code. */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPostalCodeRequired() {
        return postalCodeRequired;
    }

    public RegionType getRegionType() {
        return regionType;
    }

    /** The regions sorted by name; empty for a country without a region list. */
    public List<State> getRegions() {
        // Returns this instance's own mutable list; changes to it stay with this instance, since
        // each call of allBillingCountries builds new lists.
        return regions;
    }

    public boolean hasRegions() {
        // False for the five countries built with NO_REGIONS: France, Germany, Japan, Mexico and
        // New Zealand.
        return regions != null && !regions.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BillingCountry)) {
            return false;
        }
        String otherId = ((BillingCountry) other).id;
        // Compares only the code and handles a null code; name, postal rule and regions are
        // ignored.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, which keeps the two consistent.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // Shows the country name, so a spinner built with AdapterUtil lists names.
        return name;
    }

    /** What a country's regions are called; UNKNOWN for a country without a region list. */
    public enum RegionType {
        /**
         * UNKNOWN goes with the countries that have no region table.
         */
        STATE, PROVINCE, COUNTY, UNKNOWN
    }
}
