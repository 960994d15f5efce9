/*
 * Holds the integer command ids shared by the protocol code. Config commands sit in 0x01 to 0x0E,
 * JNPC service and config-key commands in 0x10 to 0x12 and 0x20 to 0x21, and agent plugin commands
 * in 0x50 to 0x56.
 */
package com.quadefen.Jnpc;

public
interface  Command {
    /**
     * Command ids of the config protocol; values must stay unique across all groups below.
     */
    public static final int CMD_LOGIN = 0x01;
    public static final int CMD_LOGOUT = 0x02;
    public static final int CMD_EVT_REG = 0x03;
    public static final int CMD_EVT_NOTIFY = 0x04;
    public static final int CMD_GET_SUPPORTED_MOD = 0x05;
    public static final int CMD_GET_SUPPORTED_MOD_NAME = 0x06;
    public static final int CMD_GET_MOD_VAR_VALUE = 0x07;
    public static final int CMD_SET_CREATE_VAR_VALUE = 0x08;
    public static final int CMD_GET_MONITOR_CTLR_DATA = 0x09;
    public static final int CMD_GET_RA_CONFIG = 0x0A;
    public static final int CMD_GET_MOD_STATUS = 0x0B;
    public static final int CMD_SET_MOD_STATUS = 0x0C;
    public static final int CMD_DEL_VAR = 0x0D;
    public static final int CMD_CTLR_STAT_NOTIFY = 0x0E;

    // --agents command id
		public static final int CMD_GET_PLUGIN_FILES = 0x50;
        public static final int CMD_CREATE_PLUGIN = 0x51;
        public static final int CMD_DEL_PLUGIN = 0x52;
		public static final int CMD_CREATE_PLUGIN_RECV = 0x53;
        public static final int CMD_DEL_PLUGIN_RECV = 0x54;
        public static final int CMD_GET_ALL_PLUGIN = 0x55;
        public static final int CMD_GET_PLUGIN_RECVS = 0x56;
    
  // ---- JNPC command id
  	public static final int CMD_SERVICE_STAT_NOTIFY = 0x10;
    public static final int CMD_SERVICE_CUSTOM_NOTIFY_MSG = 0x11;        
    public static final int CMD_GENERATE_DUMMY_EVT = 0x12;
    public static final int CMD_GET_CFG_KEY_VALUE = 0x20;
    public static final int CMD_SET_CFG_KEY_VALUE = 0x21;
}
