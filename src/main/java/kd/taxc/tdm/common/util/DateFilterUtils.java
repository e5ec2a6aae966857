/*
 * Checks reduction-register rows for clashing validity periods. hasOverlap compares every pair of
 * rows within each group, reading each row's start and end fields, and stops at the first pair
 * whose periods overlap.
 */
package kd.taxc.tdm.common.util;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 减免登记台账的起止时间判断
 */
public class DateFilterUtils {

    private static final String START = "start";
    private static final String END = "end";

    /**
     * 同一减免项目的各行（每组一个减免项目）中是否有两行的起止时间重叠；起止日都算在内，终止时间为空时一直有效
     */
    public boolean hasOverlap(Collection<List> groups) {
        for (List group : groups) {
            for (int i = 0; i < group.size(); i++) {
                for (int j = i + 1; j < group.size(); j++) {
                    if (overlap((DynamicObject) group.get(i), (DynamicObject) group.get(j))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean overlap(DynamicObject a, DynamicObject b) {
        Date startA = a.getDate(START);
        Date startB = b.getDate(START);
        Date endA = a.getDate(END);
        Date endB = b.getDate(END);
        // 两段时间重叠：各自的起始时间都不晚于对方的终止时间
        boolean aStartsBeforeBEnds = startA == null || endB == null || startA.compareTo(endB) <= 0;
        boolean bStartsBeforeAEnds = startB == null || endA == null || startB.compareTo(endA) <= 0;
        return aStartsBeforeBEnds && bStartsBeforeAEnds;
    }
}
