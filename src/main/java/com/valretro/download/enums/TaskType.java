package com.valretro.download.enums;

/**
 * Task kind chosen on the new-download form. Automatic lets the engine find out what the url
 * serves; the two live kinds record the stream until it is finished (Plan.type 7 and 8).
 */
public enum TaskType {
    Automatic,
    FLV_Live,
    TS_Live
}
