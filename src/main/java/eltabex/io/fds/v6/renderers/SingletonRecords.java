/*
 * Holds one render record for each FDS namelist group that appears once per input, created fresh
 * for every instance in the initializer; allRecs lists the same nine records in a fixed order so
 * they can be processed together.
 */
package eltabex.io.fds.v6.renderers;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v6.FDS6Const;

public class SingletonRecords {

    public final FDSRenderRecord headRec, timeRec, initRec, dumpRec, miscRec, radiRec, persRec, presRec, windRec;
    public final FDSRenderRecord[] allRecs;

    {
        headRec = FDS6Const.newRenderRecord ("HEAD");
        timeRec = FDS6Const.newRenderRecord ("TIME");
        initRec = FDS6Const.newRenderRecord ("INIT");
        dumpRec = FDS6Const.newRenderRecord ("DUMP");
        miscRec = FDS6Const.newRenderRecord ("MISC");
        radiRec = FDS6Const.newRenderRecord ("RADI");
        persRec = FDS6Const.newRenderRecord ("PERS");
        presRec = FDS6Const.newRenderRecord ("PRES");
        windRec = FDS6Const.newRenderRecord ("WIND");
        allRecs = new FDSRenderRecord []{
                headRec, timeRec, initRec, dumpRec, miscRec, radiRec, persRec, presRec, windRec
        };
    }

}
