/*
 * Holds a flat table of machine encoding choices, three strings per entry: a language group, a
 * display label and the encoding name.
 */
package com.meltatra.portalserver.netfile;

/**
 * Entry i uses indices 3*i to 3*i+2, so the third entry (i = 2) has its encoding, ISO-8859-2, at
 * index 8.
 */
public class NetFileUtil {
    // Triples of: language key, display label, encoding name
    public static String machineEncodings[] = {
        "western"," (ISO-8859-1)","ISO-8859-1",
        "western"," (Windows-1252)","cp1252",
        "centraleuro"," (ISO-8859-2)","ISO-8859-2",
        "cyrillic"," (ISO-8859-5)","ISO-8859-5",
        "greek"," (ISO-8859-7)","ISO-8859-7",
        "turkish"," (ISO-8859-9)","ISO-8859-9",
        "japanese"," (EUC_JP)","euc-jp",
        "japanese"," (Shift_JIS)","Shift_JIS",
        "chinese"," (Big5)","Big5",
        "chinese"," (EUC-TW)","EUC-TW",
        "chinese"," (GB2312)","GB2312",
        "korean"," (EUC-KR)","EUC-KR",
        "thai"," (TIS-620)","TIS-620",
        "unicode"," (UTF-8)","UTF-8",
        "unicode"," (UTF-7)","UTF-7"
    };
}
