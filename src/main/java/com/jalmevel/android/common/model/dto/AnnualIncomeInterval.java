/*
 * Describes one annual income bracket with an id and two bounds, and builds its display label from
 * those bounds.
 */
package com.jalmevel.android.common.model.dto;

import com.jalmevel.android.common.model.Identifiable;

import java.io.Serializable;

public class AnnualIncomeInterval implements Identifiable, Serializable {

    public static final int OPEN_END = -1;
    public static final int INVALID_ID = -1;

    private String lessThanString = "Less than";
    private String moreThanString = "More than";

    private int id;
    private int from;
    private int to;


    public AnnualIncomeInterval(int id, int from, int to) {
        this.id = id;
        this.from = from;
        this.to = to;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        // OPEN_END on either side switches to a fixed English prefix: from=-1, to=20000 gives
        // "Less than 20000"; from=50000, to=-1 gives "More than 50000"; other values give "20000 -
        // 50000". If both bounds are -1, this first branch wins.
        if (from == OPEN_END) {
            return lessThanString + " " + to;
        } else if (to == OPEN_END) {
            return moreThanString + " " + from;
        } else {
            return from + " - " + to;
        }
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

}
