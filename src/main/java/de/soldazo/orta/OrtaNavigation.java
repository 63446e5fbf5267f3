/*
 * Defines the five main sections with their German display labels and picks MAP as the default
 * section.
 */
package de.soldazo.orta;

public final class OrtaNavigation {
    private OrtaNavigation() {
    }

    public static Section defaultSection() {
        return Section.MAP;
    }

    /**
     * The constant order is the declaration order, so values() returns the sections in the order
     * listed here.
     */
    public enum Section {
        MAP("Karte"), PEOPLE("Personen"), GROUP("Gruppe"), SHARE("Freigabe"),
        MORE("Mehr");
        private final String label;
        Section(String label) { this.label = label; }
        public String label() { return label; }
    }
}
