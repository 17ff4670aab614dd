/*
 * Holds the reply codes and command words of a text chat protocol and converts between them.
 * ParseReply turns an incoming reply word into a reply code, and FormatCommand turns a command id
 * into the word written on the wire. The integer command ids and the string literals are separate
 * tables, so only the ids that FormatCommand handles produce a word.
 */
package com.elvenia.mobileapp.lib.chat;

/**
 * Defines constants and static functions used by chat
 *
 */
public class Chat
    {
        /**
         * Returned by ParseReply for any text that is not one of its recognised reply words.
         */
        public static final int REPLY_UNKNOWN = -1;

        public static final int REPLY_OK = 0;
        public static final int REPLY_BAD_MESSAGE = 1;
        public static final int REPLY_DISABLED = 2;

        public static final int REPLY_NAMES = 353;
        public static final int REPLY_END_OF_NAMES = 366;

        public static final int REPLY_NO_NICK_NAMES = 431;
        public static final int REPLY_ERRONEOUS_NICK_NAME = 432;
        public static final int REPLY_NICK_NAME_IN_USE = 433;
        public static final int REPLY_NICK_NAME_COLLISION = 436;

        public static final int REPLY_NO_PRIVILIGE = 481;
        public static final int REPLY_OP_PRIVILIGE_REQUIRED = 482;

        // String literals for commands
        public static final String STR_COMMAND_ENABLE = "ENA";
        public static final String STR_COMMAND_DISABLE = "DISA";
        public static final String STR_COMMAND_JOIN = "JOIN";

        public static final String STR_COMMAND_NICK_NAME = "NICK";
        public static final String STR_COMMAND_PART = "PART";
        public static final String STR_COMMAND_MESSAGE = "MSG";
        public static final String STR_COMMAND_NAMES = "NAMES";
        public static final String STR_COMMAND_DATA = "DATA";

        /**
         * Command ids have their own numbering, separate from the reply codes above; for example
         * COMMAND_DISABLE and REPLY_BAD_MESSAGE are both 1, so the two kinds of value must not be
         * mixed.
         */
        public static final int COMMAND_UNKNOWN = 0;
        public static final int COMMAND_DISABLE = 1;
        public static final int COMMAND_ENABLE = 2;
        public static final int COMMAND_AWAY = 3;
        public static final int COMMAND_JOIN = 4;
        public static final int COMMAND_KILL = 5;
        public static final int COMMAND_MODE = 6;
        public static final int COMMAND_MESSAGE = 7;
        public static final int COMMAND_NAMES = 8;
        public static final int COMMAND_NICK = 9;
        public static final int COMMAND_PART = 10;
        public static final int COMMAND_OPERATOR = 11;
        public static final int COMMAND_PRIVATE_MESSAGE = 12;
        public static final int COMMAND_QUIT = 13;
        public static final int COMMAND_STATS = 14;
        public static final int COMMAND_TIME = 15;
        public static final int COMMAND_TOPIC = 16;
        public static final int COMMAND_DATA = 17;

        public static int ParseCommand(String aCommandText)
        {
            int cht_cmd = COMMAND_UNKNOWN;
            return cht_cmd;
        }

        /**
         * Compares the whole text exactly and case-sensitively, so "JOIN" gives REPLY_OK but "JOIN
         * bob" or "join" gives REPLY_UNKNOWN. JOIN, ENA and "000" all count as OK, DISA maps to
         * disabled and NAMES to a name list. aReplyText must not be null, because equals is called
         * on it.
         */
        public static int ParseReply(String aReplyText)
        {
            int cht_reply = REPLY_UNKNOWN;

            if (aReplyText.equals(STR_COMMAND_DISABLE))
            {
                cht_reply = REPLY_DISABLED;
            }
            else if (aReplyText.equals(STR_COMMAND_NAMES))
            {
                cht_reply = REPLY_NAMES;
            }
            else if (aReplyText.equals(STR_COMMAND_JOIN))
            {
                cht_reply = REPLY_OK;
            }
            else if (aReplyText.equals(STR_COMMAND_ENABLE))
            {
                cht_reply = REPLY_OK;
            }
            else if (aReplyText.equals("000"))
            {
                cht_reply = REPLY_OK;
            }

            return cht_reply;
        }

        /**
         * Only seven ids have a wire word; any other id, such as COMMAND_QUIT (13), falls to the
         * default and yields an empty string.
         */
        public static String FormatCommand(int aCommand)
        {
            String strcmd = "";

            switch (aCommand)
            {
                case COMMAND_DISABLE:
                    strcmd = STR_COMMAND_DISABLE;
                    break;

                case COMMAND_ENABLE:
                    strcmd = STR_COMMAND_ENABLE;
                    break;

                case COMMAND_JOIN:
                    strcmd = STR_COMMAND_JOIN;
                    break;

                case COMMAND_MESSAGE:
                    strcmd = STR_COMMAND_MESSAGE;
                    break;

                case COMMAND_NAMES:
                    strcmd = STR_COMMAND_NAMES;
                    break;

                case COMMAND_NICK:
                    strcmd = STR_COMMAND_NICK_NAME;
                    break;

                case COMMAND_PART:
                    strcmd = STR_COMMAND_PART;
                    break;

                default:
                    strcmd = "";
            }

            return strcmd;
        }
    }
