package cz.dorvezo.theme;

import cz.dorvezo.ali.Json;

import java.util.List;

/**
 * Named theme dimensions.
 */
public class Dimensions {

    /**
     * @param dicts dimension dictionaries (name to value), applied in order so the last one wins
     */
    public Dimensions(List<Json.Dict> dicts) {
    }
}
