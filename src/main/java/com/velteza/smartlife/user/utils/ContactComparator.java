package com.velteza.smartlife.user.utils;

import com.velteza.smartlife.user.bean.ContactBean;

import java.util.Comparator;

/**
 * Orders contacts by their index letter, "#" last, then by the pinyin of the name.
 */
public class ContactComparator implements Comparator<ContactBean> {

    @Override
    public int compare(ContactBean a, ContactBean b) {
        String la = letter(a), lb = letter(b);
        if (!la.equals(lb)) {
            if (la.equals("#")) {
                return 1;
            }
            if (lb.equals("#")) {
                return -1;
            }
            return la.compareTo(lb);
        }
        return PinyinUtils.getPinYin(a.nickName).compareToIgnoreCase(PinyinUtils.getPinYin(b.nickName));
    }

    private static String letter(ContactBean c) {
        return c.sortLetters == null || c.sortLetters.isEmpty() ? "#" : c.sortLetters;
    }
}
