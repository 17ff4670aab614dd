/*
 * Runs the client side of a text chat carried inside RTP packets. EnableChat starts a handshake:
 * ENA is sent, an OK reply triggers NICK, the next OK triggers JOIN, and a final OK moves the
 * client to chatting and reports ConnectComplete to the observer. Each inbound packet is decoded
 * to text and first tried as a bare reply word, which is routed by the current state. Anything
 * else is parsed as a ":prefix COMMAND text" line, and MSG, JOIN and PART are reported to the
 * observer. Outgoing commands are built as text with escaped parameters and wrapped in a chat RTP
 * packet carrying a running timestamp and sequence number.
 */
package com.elvenia.mobileapp.lib.chat;

import com.elvenia.mobileapp.lib.rtp.IRTPTransport;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;

import java.util.Vector;

public class ChatClient
    {
        private static final String LOG_TAG = ChatClient.class.getName();

        public static final int STATE_IDLE = 0;
        public static final int STATE_ENABBLING = 1;
        public static final int STATE_JOINING = 2;
        public static final int STATE_VIEWERSETTING_NICKNAME = 3;
        public static final int STATE_VIEWER_JOINING = 4;
        public static final int STATE_LOGGING_IN = 5;
        public static final int STATE_CHATTING = 6;

        public static final int BROADCASTER_USE = 7;
        public static final int VIEWER_USE = 8;

        /**
         * Used only for sending; inbound data arrives through PacketReceived.
         */
        IRTPTransport _DataStream;

        /**
         * Changed only through SetState; the handshake moves it from IDLE to ENABBLING, then
         * LOGGING_IN, then JOINING, then CHATTING.
         */
        int _State;

        IChatClientObserver _Observer;

        /**
         * Used both as the prefix of the ENA and JOIN commands and as the NICK parameter, so it
         * has to be set before EnableChat.
         */
        String _NickName = "";

        /**
         * Pre-incremented when a packet is built, so the first packet sent carries sequence number
         * 1.
         */
        int m_SeqNum = 0;
        /**
         * Grows by the milliseconds between sends, starting from the constructor's systemTime;
         * with systemTime 1000 and sends at 1250 and 1400 it becomes 250, then 400.
         */
        long m_Timestamp = 0;
        long m_LastFrameTimeInMilli = 0;

        /**
         * Holds whole seconds and the millisecond remainder of the send time; 12345 ms gives 12
         * and 345.
         */
        long m_NTPTimeSec = 0;
        long m_NTPTimeFracSec = 0;
        private int m_iSyncSource;

        /**
         * systemTime is the baseline for m_Timestamp. The first packet's timestamp is
         * System.currentTimeMillis() minus this value, so it should come from the same clock.
         */
        public ChatClient(IRTPTransport aStream, IChatClientObserver aObserver, long systemTime)
        {
            _DataStream = aStream;
            _Observer = aObserver;
            _State = STATE_IDLE;

            // sync source id used for chat packets
            m_iSyncSource = 4;
            m_LastFrameTimeInMilli = systemTime;
        }

        /**
         * The whole packet is treated as one text message.
         */
        public void PacketReceived(byte[] packet) {
            ReceiveCommand(packet);
        }

       
        public String NickName()
        {
            return _NickName;
        }
       
        public void SetNickName(String aNickName)
        {
            _NickName = aNickName;

        }
      
        /**
         * Sent whatever the state is. Escaping turns spaces into '+', so the text stays a single
         * parameter: "hi there" goes out as "MSG hi+there".
         */
        public void SendChatMessage(String aText)
        {
            Vector<String> Params = new Vector<String>();
            Params.addElement(aText);
            SendCommand(Chat.COMMAND_MESSAGE, Params);
        }

      
        public int State()
        {
            return _State;
        }

       
        /**
         * Acts only from IDLE. With nickname "bob" it sends ":bob ENA"; with an empty nickname the
         * prefix is left out and only "ENA" is sent.
         */
        public void EnableChat()
        {
            if (_State == STATE_IDLE)
            {
                SetState(STATE_ENABBLING);
                SendCommand(_NickName, Chat.COMMAND_ENABLE);
            }
        }

      
        /**
         * Acts only from ENABBLING. The state is switched to LOGGING_IN before sending, so that
         * the OK reply to "NICK bob" is routed to OnLoginReply.
         */
        public void SendNickname()
        {
            if (_State == STATE_ENABBLING)
            {
                SetState(STATE_LOGGING_IN);
                Vector<String> Params = new Vector<String>();
                Params.addElement(_NickName);
                SendCommand(Chat.COMMAND_NICK, Params);
            }
        }

        public void AddExtraObserver(IChatClientObserver aExtraObserver) {

        }

        public void RemoveExtraObserver(IChatClientObserver aExtraObserver) {

        }

        /**
         * A packet counts as a reply only if its entire text is a reply word; replies that arrive
         * in a state with no handler are dropped.
         */
        private void ReceiveCommand(byte[] aPacket)
        {
            String InboundMsg = new String(aPacket, 0, aPacket.length);
            int Cht_Reply = Chat.ParseReply(InboundMsg);

            if (Cht_Reply != Chat.REPLY_UNKNOWN)
            {
                switch (_State)
                {
                    // Only an OK reply here moves on to sending the nickname.
                    case ChatClient.STATE_ENABBLING:
                        if (Cht_Reply == Chat.REPLY_OK)
                        {
                            SendNickname();
                        }
                        break;

                    case ChatClient.STATE_VIEWERSETTING_NICKNAME:
                        break;

                    case ChatClient.STATE_LOGGING_IN:
                        OnLoginReply(Cht_Reply);
                        break;

                    case ChatClient.STATE_JOINING:
                        OnJoiningReply(Cht_Reply);
                        break;

                    case ChatClient.STATE_VIEWER_JOINING:
                        break;

                    default:

                        // Reached in IDLE and CHATTING; here only a NAMES reply is acted on.
                        switch (Cht_Reply)
                        {
                            case Chat.REPLY_NAMES:
                                OnNames(aPacket);
                                break;

                            default:
                                break;
                        }
                }
            }
            else
            {
                // Any text that is not a bare reply word, such as "MSG hi", is handled as a
                // command line.
                ParseCommand(aPacket);
            }
        }

        /**
         * Splits an optional ":prefix " and the command word. ":bob MSG hello+there" gives Prefix
         * "bob", Command "MSG" and message "hello there". The packet must be non-empty, and a
         * leading ':' must be followed by a space, otherwise charAt or substring throws.
         */
        private void ParseCommand(byte[] aPacket)
        {
            String InboundMsg = new String(aPacket, 0, aPacket.length);
            String Prefix = "";

            if (InboundMsg.charAt(0) == ':')
            {
                int PrefixEnd = InboundMsg.indexOf(' ');
                Prefix = UnEscape(InboundMsg.substring(1, PrefixEnd));
                InboundMsg = InboundMsg.substring(PrefixEnd + 1);
            }

            int CommandEnd = InboundMsg.indexOf(' ');

            String Command;
            // With no space in the text, the whole remaining text is the command word.
            if (CommandEnd > 0)
            {
                Command = InboundMsg.substring(0, CommandEnd);
            }
            else
            {
                Command = InboundMsg.substring(0);
            }

            if (Command.equals(Chat.STR_COMMAND_MESSAGE))
            {
                // Everything after the first space is unescaped as one message; parameters are not
                // split further.
                InboundMsg = InboundMsg.substring(CommandEnd + 1);
                InboundMsg = UnEscape(InboundMsg);
                _Observer.ChatMessage(this, Prefix, InboundMsg);
            }

            // These checks are independent, but Command can equal at most one of the words.
            if (Command.equals(Chat.STR_COMMAND_JOIN))
            {
                _Observer.Arrival(this, Prefix);
            }

            if (Command.equals(Chat.STR_COMMAND_PART))
            {
                _Observer.Depature(this, Prefix);
            }
        }

        private void SendCommand(int aCommand)
        {
            SendCommand("", aCommand, null);
        }

        private void SendCommand(String aPrefix, int aCommand)
        {
            SendCommand(aPrefix, aCommand, null);
        }

        private void SendCommand(int aCommand, Vector<String> aParameters)
        {
            SendCommand("", aCommand, aParameters);
        }

        /**
         * Produces ":prefix WORD p1 p2". Each parameter is escaped so that it contains no raw
         * space, while the prefix is appended as is. An id with no wire word leaves just the
         * prefix and spaces.
         */
        private void SendCommand(String aPrefix, int aCommand, Vector<String> aParameters)
        {
            StringBuffer cmdbuffer = new StringBuffer();

            if (aPrefix.length() > 0)
            {
                cmdbuffer.append(':');
                cmdbuffer.append(aPrefix);
                cmdbuffer.append(' ');
            }

            cmdbuffer.append(Chat.FormatCommand(aCommand));

            if (aParameters != null)
            {
                for (int i = 0; i < aParameters.size(); i++)
                {
                    cmdbuffer.append(' ');
                    cmdbuffer.append(Escape(aParameters.elementAt(i)));
                }
            }

            // Splits the send time into whole seconds and leftover milliseconds; the packet's NTP
            // fields are filled from these values.
            long currTime = System.currentTimeMillis();
            m_NTPTimeSec = currTime / 1000;
            m_NTPTimeFracSec = currTime - (m_NTPTimeSec * 1000);

            // Adds the time elapsed since the previous send (or since construction) and moves the
            // baseline forward.
            m_Timestamp += (currTime - m_LastFrameTimeInMilli);
            m_LastFrameTimeInMilli = currTime;

            try
            {
                // The payload is UTF-8 text. The packet is created with room for data.length
                // bytes, and the bytes are then copied into its buffer. The marker bit is set on
                // every chat packet.
                byte[] data = cmdbuffer.toString().getBytes("UTF-8");
                RTPPacket packet = RTPPacket.createChatpacket(m_Timestamp, currTime, ++m_SeqNum,
                        0, m_iSyncSource, data.length);
                packet.setNTPTime(m_NTPTimeSec, m_NTPTimeFracSec);

                packet.Setmarker(true);
                System.arraycopy(data, 0, packet.data(), 0, data.length);
                _DataStream.sendRTPPacket(packet);
            }
            catch (Exception e) {

            }
        }

        private void SetState(int aState)
        {
            _State = aState;
        }

        public void OnArrival(String aNickName)
        {
        }

        public void OnDepature(String aNickName)
        {
        }

        public void OnMessage(String aNickName, String aMessage)
        {
        }

        public void OnNames(byte[] aPacket)
        {
        }

        public void OnViewerJoinReply(int aReply)
        {
        }

        public void OnViewerNickNameReply(int aReply)
        {
        }

        /**
         * On OK it moves to JOINING and sends ":nick JOIN". Any other reply leaves the client in
         * LOGGING_IN.
         */
        private void OnLoginReply(int aReply)
        {
            if (aReply == Chat.REPLY_OK)
            {
                SetState(STATE_JOINING);
                SendCommand(_NickName, Chat.COMMAND_JOIN);
            }
        }

        /**
         * On OK the handshake is finished: the state becomes CHATTING and the observer gets
         * ConnectComplete with REPLY_OK.
         */
        private void OnJoiningReply(int aReply)
        {
            if (aReply == Chat.REPLY_OK)
            {
                SetState(STATE_CHATTING);
                _Observer.ConnectComplete(this, Chat.REPLY_OK);
            }
        }

        private void OnEnableReply(int aReply)
        {
            if (aReply == Chat.REPLY_OK)
            {
                SetState(STATE_LOGGING_IN);
                SendNickname();
            }
        }

        /**
         * Perform escape seqeunce on a text message
         */
        private String Escape(String aText)
        {
            // Space becomes '+', and quotes, backslash and '+' get a leading backslash, so a
            // literal '+' can be told apart from a space. CR, LF and tab become \r, \n and \t. For
            // example, "it's a+b" becomes "it\'s+a\+b".
            StringBuffer result = new StringBuffer();

            for (int i = 0; i < aText.length(); i++)
            {
                char c = aText.charAt(i);

                switch (c)
                {
                    case ' ':
                        result.append('+');
                        break;

                    case '\'':
                    case '"':
                    case '\\':
                    case '+':
                        result.append('\\');
                        result.append(c);
                        break;

                    case '\n':
                        result.append('\\');
                        result.append('n');
                        break;

                    case 13:
                        result.append('\\');
                        result.append('r');
                        break;

                    case 9:
                        result.append('\\');
                        result.append('t');
                        break;

                    default:
                        result.append(c);
                }
            }
            return result.toString();
        }

        /**
         * Revert a esacpe sequence back into the original message
         */
        private String UnEscape(String aEscapedText)
        {
            // Reverses Escape: "it\'s+a\+b" yields "it's a+b". A bare '+' becomes a space. A
            // backslash together with the next character becomes that character, except n, r and
            // t, which become control characters. A backslash at the very end is kept as is.
            StringBuffer result = new StringBuffer();

            for (int i = 0; i < aEscapedText.length(); i++)
            {
                char c = aEscapedText.charAt(i);

                if (c == '+')
                {
                    result.append(' ');
                }
                else if (c == '\\' && i + 1 < aEscapedText.length())
                {
                    // Both the backslash and the character after it are consumed by the i++ below.
                    switch (aEscapedText.charAt(i + 1))
                    {
                        case '+':
                            result.append('+');
                            break;

                        case 'n':
                            result.append('\n');
                            break;

                        case 'r':
                            result.append('\r');
                            break;

                        case 't':
                            result.append('\t');
                            break;

                        default:
                            result.append(aEscapedText.charAt(i + 1));
                            break;
                    }

                    // skip the escaped character
                    i++;
                }
                else
                {
                    result.append(c);
                }
            }

            return result.toString();
        }
    }
