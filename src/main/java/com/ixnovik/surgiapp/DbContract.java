/*
 * Names the Procedure table and its columns as constants shared by the queries in
 * DbProceduresManager.
 */
package com.ixnovik.surgiapp;

import android.provider.BaseColumns;

public final class DbContract {

    /* Inner class that defines the table contents */
    public static abstract class ProcedureEntry implements BaseColumns {
        public static final String TABLE_NAME = "Procedure";
        /**
         * Holds the server's "Id" string, separate from the _ID row key that BaseColumns supplies.
         */
        public static final String COLUMN_NAME_PROCEDURE_ID = "procedureId";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_CPT = "cpt";
        public static final String COLUMN_NAME_IS_ACTIVE = "isActive";
        public static final String COLUMN_NAME_IS_MASTER = "isMaster";
        public static final String COLUMN_NAME_IS_MINE = "isMine";
    }
}
