/*
 * Lists the race types and disciplines a date list can be filtered by, each with a German display
 * label and an icon drawable. The active flag is mutable state on the enum constants, which exist
 * once per process, so every reader sees the same selection.
 */
package de.evlanor.marathon4you.dates;

import de.evlanor.marathon4you.R;

public enum Filter {

    Bergmarathon("Bergmarathon", R.drawable.bergmarathon),
    Citymarathon("Citymarathon", R.drawable.citymarathon),
    Landschaftsmarathon("Landschaftsmarathon", R.drawable.landschaftslauf),
    XStundenLauf("X-Stunden-Lauf", R.drawable.stundenlauf),
    UltraMarathon("Ultra-Marathon", R.drawable.ultramarathon),
    Marathon("Marathon", R.drawable.marathon),
    Halbmarathon("Halbmarathon", R.drawable.halbmarathon),
    TenKm("10 Km", R.drawable.ten_km),
    AbweichendeDistanz("Abweichende Distanz", R.drawable.abweichende_distanz),
    Staffellauf("Staffellauf", R.drawable.staffellauf),
    Laufen("Laufen", R.drawable.laufen),
    Walken("Walken", R.drawable.walken),
    NordicWalken("Nordic Walken", R.drawable.nordic_walken),
    HandbikeRolli("Handbike / Rolli", R.drawable.handbike_rolli),
    Skaten("Skaten", R.drawable.skaten);

    /**
     * The display label, which differs from the enum's own name(), which returns the constant's
     * identifier such as TenKm.
     */
    final String name;
    final int iconResource;
    boolean active;

    Filter(String name, int iconResource) {
        this.name = name;
        this.iconResource = iconResource;
    }

}
