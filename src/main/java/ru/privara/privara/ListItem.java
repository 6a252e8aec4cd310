/*
 * Immutable: both fields are final and set once in the constructor, so a row cannot be edited in
 * place.
 */
package ru.privara.privara;

import ru.privara.data.LocationWeather;

/**
 * One row of a location list: a location row, or a header (location null) of a list-specific
 * type.
 */
public final class ListItem {
    public final int type;
    public final LocationWeather location;

    public ListItem(int type, LocationWeather location) {
        this.type = type;
        this.location = location;
    }
}
