/*
 * Turns internal binary MT MMS request PDUs into JSON requests for a remote gateway over TCP and
 * turns the gateway's replies back into result PDUs. send decodes the PDU, builds a MsgReqVo,
 * encrypts its JSON with cipherAesEnc and frames it with makeSendBuf; receive reads a 42-byte
 * header, decrypts the body with cipherAesDec and stores the result in pduType and pMtMmsRes for
 * the caller. sendInit and receiveInit carry the handshake, and ping sends keep-alives or drains
 * queued faults. Every reply is read the same way: a header with a six-digit length, then exactly
 * that many body bytes.
 */
package biz.elberio.net.bgms;

import biz.elberio.constant.BgmsConst;
import biz.elberio.controller.AtaController;
import biz.elberio.message.fileattach.FileForAttach;
import biz.elberio.net.IBNetSendHandler;
import biz.elberio.tag.maker.TextMessageTag;
import biz.elberio.vo.common.FaultReqVo;
import biz.elberio.vo.common.PingAndFaultResVo;
import biz.elberio.vo.common.PingReqVo;
import biz.elberio.vo.sender.AttachFileKey;
import biz.elberio.vo.sender.InitReqVo;
import biz.elberio.vo.sender.InitResVo;
import biz.elberio.vo.sender.MsgReqVo;
import biz.elberio.vo.sender.MsgResVo;
import biz.elberio.vo.sender.RecipientInfoForBGMS;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ib.frame.collection.FaultDelayed;
import ib.frame.conf.BIZConfiguration;
import ib.frame.conf.ConfigurationException;
import ib.frame.crypto.IBRSACipher;
import ib.frame.crypto.IBSymmAES256Cipher;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.NetException;
import ib.frame.exception.PduException;
import ib.frame.exception.SysException;
import ib.frame.net.TcpUtil;
import ib.frame.util.ByteUtil;
import ib.frame.util.StringUtil;
import ib.pdu.emma.IBField;
import ib.pdu.emma.IBPdu;
import ib.pdu.emma.IBPduMtMmsReq;
import ib.pdu.emma.IBPduMtMmsRes;
import ib.pdu.emma.IBPduRecipientInfo;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

public class BgmsNetSendHandler extends IBNetSendHandler {

    /**
     * Shared, per-instance helpers; ping reuses the date format, and getRecipientInfos reuses
     * changeWords, clearing it for each recipient.
     */
    private Gson gson = new Gson();
    private JsonParser jsonParser = new JsonParser();
    private SimpleDateFormat simpletDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private IBRSACipher rsaCipher = new IBRSACipher();
    /**
     * Charset name from ata.cf, used only by getStringFromByteArray; an unrecognized name makes
     * every decoded PDU field come back as an empty string.
     */
    private String cfGwCharset;
    private StringBuilder changeWords = new StringBuilder();

    /**
     * Opens the connection through the superclass and then picks the AES cipher width; no keys are
     * set here.
     */
    public BgmsNetSendHandler(String hostIp, int hostPort) throws UnknownHostException, IOException, ConfigurationException {
        super(hostIp, hostPort);

        BIZConfiguration ataConf = BIZConfiguration.getInstance("ata.cf");
        this.cfGwCharset = StringUtil.nvl(ataConf.get("gw.charset", ""));

        // A 32-byte session key selects the AES-256 cipher pair; any other size falls back to the
        // other AES cipher for both directions.
        if(AtaController.symKeySize == 32){
            cipherAesEnc = new IBSymmAES256Cipher();
            cipherAesDec = new IBSymmAES256Cipher();
        }
        else{
            cipherAesEnc = new IBSymmAESCipher();
            cipherAesDec = new IBSymmAESCipher();
        }
    }

    @Override
    public boolean send(byte[] buf) throws NetException, SysException {

        if (buf == null)
            throw new SysException("send() send buffer is not initiated. (bgms)");

        if (dos == null)
            throw new NetException("send() socket is not initiated. (bgms)");

        try {

            // Input layout: an int PDU type at offset 1, an int size at offset 5 and the body from
            // offset 9, so a 109-byte buffer yields a 100-byte body.
            int pduType = ByteUtil.getInt(buf, 1);
            int pduSize = ByteUtil.getInt(buf, 5);

            IBPduMtMmsReq msgReq = new IBPduMtMmsReq();

            msgReq.setHeader(pduType, pduSize);
            msgReq.setBodyBuf(buf, 9, buf.length-9);
            msgReq.decodePacket();

            // The top-level country code, number and order come from the first recipient only; an
            // empty recipient list makes get(0) throw before anything is sent.
            String countryCode = getStringFromByteArray(msgReq.getRecipientInfoList().get(0).getCountryCode().getValue());

            String recipient =  getStringFromByteArray(msgReq.getRecipientInfoList().get(0).getRecipientNum().getValue());

            String message = getStringFromByteArray(msgReq.getContent().getValue());

            int type = msgReq.getMsgType().getShort();
            String bsid = BgmsConst.BS_ID;
            String ataId = BgmsConst.ATA_ID;
            String clientMsgKey = getStringFromByteArray(msgReq.getClientMsgKey().getValue());
            String recipientOrder = msgReq.getRecipientInfoList().get(0).getRecipientOrder()+"";
            IBField emmaTagField = msgReq.getEmmaTag();
            String callback = getStringFromByteArray(msgReq.getCallback().getValue());
            String subject = getStringFromByteArray(msgReq.getSubject().getValue());
            // The full recipient list is also sent, with broadcast numbering applied by
            // getRecipientInfos.
            List<RecipientInfoForBGMS> recipientInfos = getRecipientInfos(msgReq.getRecipientInfoList());
            String paymentCode = null;

            IBField paymentCodeField = msgReq.getPaymentCode();

            if(paymentCodeField != null){
                paymentCode = getStringFromByteArray(paymentCodeField.getValue());
            }

            JsonObject ataTagVo = null;
            List<AttachFileKey> attachFileKeys = null;
            String bcid = null;
            String originCid = null;

            MsgReqVo msgReqVo = null;

            // text message types carry a TextMessageTag (bcid, origin cid, attached files)
            if(type == 3002 || type == 3001 || type == 3004){
                if(emmaTagField != null){
                    TextMessageTag textMessageTag = gson.fromJson(getStringFromByteArray(emmaTagField.getValue()), TextMessageTag.class);
                    bcid = textMessageTag.getBcid();
                    originCid = textMessageTag.getOriginCid();
                    if(textMessageTag.getFilesForAttach() != null){
                        attachFileKeys = getAttachFileKeysList(textMessageTag.getFilesForAttach());
                    }
                }

                // This constructor takes one more argument than the one below, originCid.
                msgReqVo = new MsgReqVo("1003",
                        countryCode,
                        recipient,
                        message,
                        type+"",
                        bsid,
                        ataId,
                        clientMsgKey,
                        recipientOrder,
                        ataTagVo,
                        callback,
                        subject,
                        recipientInfos,
                        attachFileKeys,
                        paymentCode,
                        bcid,
                        originCid);
            }
            else{
                if(emmaTagField != null){
                    ataTagVo = gson.fromJson(getStringFromByteArray(emmaTagField.getValue()), JsonObject.class);
                }

                msgReqVo = new MsgReqVo("1003",
                        countryCode,
                        recipient,
                        message,
                        type+"",
                        bsid,
                        ataId,
                        clientMsgKey,
                        recipientOrder,
                        ataTagVo,
                        callback,
                        subject,
                        recipientInfos,
                        attachFileKeys,
                        paymentCode,
                        bcid);
            }

            // The JSON is encrypted as whole, not field by field. It is framed with code 1111,
            // where sendInit and ping use 0000 and send their JSON unencrypted.
            String body = gson.toJson(msgReqVo);

            if (logger.isDebugEnabled())
                logger.debug("send() plain json body data (bgms): {}", body);

            byte[] encBody = cipherAesEnc.doFinal(body.getBytes(BgmsConst.CHARSET), 0);
            byte[] sendBuf = makeSendBuf("1111", encBody);

            dos.write(sendBuf, 0, sendBuf.length);
            dos.flush();

            if (logger.isDebugEnabled()) {
                logger.debug("send() crypto send length (bgms): {}", sendBuf.length);
            }

            if (logger.isTraceEnabled())
                logger.trace("send() crypto send buffer (bgms): {}", ByteUtil.byteToHex(sendBuf));

            return true;
        }
        catch (IOException e) {
            throw new NetException("send() buffer send fail. (bgms)", e);
        }
    }

    /**
     * Each download key must contain a "/": "abc/photo.jpg" gives fileName "photo.jpg" and key
     * info "abc-photo.jpg". Only the first two segments are used, so "a/b/c.jpg" gives "b" and
     * "a-b".
     */
    private List<AttachFileKey> getAttachFileKeysList(List<FileForAttach> fileForAttachList){

        List<AttachFileKey> attachFileKeyList = new ArrayList<>();

        for(FileForAttach f: fileForAttachList){
            String downloadKey = f.getFileDownloadKey();
            String[] spDownloadKey = downloadKey.split("/");
            String fileName = spDownloadKey[1];
            String fileKeyInfo = spDownloadKey[0]+"-"+fileName;
            attachFileKeyList.add(new AttachFileKey(fileKeyInfo, fileName, downloadKey));
        }
        return attachFileKeyList;
    }

    private String getValidatedFileKey(String target){
        return target.replace("_", "-");
    }

    /**
     * A list with more than one entry, or a single entry whose recipient order is above zero, is
     * treated as broadcast. Broadcast recipients are numbered 1, 2, 3 in list order, and a plain
     * single recipient gets 0. The PDU's own order goes through unchanged as broadcastMtSeq.
     */
    private List<RecipientInfoForBGMS> getRecipientInfos(Vector<IBPduRecipientInfo> recipientInfoList) {

        boolean isBroadcast = false;

        if(recipientInfoList.size() > 1){
            //2명 이상이면 1:N임.
            isBroadcast = true;
        }
        else{
            if(recipientInfoList.get(0).getRecipientOrder() > 0){
                //RecipientOrder 붙어 있으면 1:N이기때문에 broadcast 처리
                isBroadcast = true;
            }
        }

        int recipientOrder = 0;
        List<RecipientInfoForBGMS> recipientInfos_real = new Vector<RecipientInfoForBGMS>();

        for(IBPduRecipientInfo ibPduRecipientInfo : recipientInfoList){

            String recipientNum = getStringFromByteArray(ibPduRecipientInfo.getRecipientNum().getValue());

            int broadcastMtSeq = ibPduRecipientInfo.getRecipientOrder();

            String countryCode = getStringFromByteArray(ibPduRecipientInfo.getCountryCode().getValue());
            // An empty country code is sent as null rather than as an empty string.
            countryCode = countryCode.equals("") ? null : countryCode;

            Vector<String> replaceWords = ibPduRecipientInfo.getReplaceWords();
            String changewordsForBGMS = null;

            // The shared builder must be cleared here, or one recipient's words would leak into
            // the next.
            changeWords.setLength(0);
            for(String replaceWord : replaceWords){
                if(replaceWord == null) continue;
                // Each word is ended with a NUL and null words are skipped.
                changeWords.append(replaceWord+"\0");
            }

            if(changeWords.length() > 0){
                // trim() also drops the last NUL, because NUL is below a space: words "A" and "B"
                // become "A\0B". Leading spaces of the first word and trailing spaces of the last
                // are lost too. A recipient with no words gets null.
                changewordsForBGMS = changeWords.toString().trim();
            }

            // Example: three recipients give orders 1, 2 and 3. One recipient whose PDU order is 0
            // gives order 0.
            recipientInfos_real.add(new RecipientInfoForBGMS(recipientNum,  countryCode, changewordsForBGMS, isBroadcast ? recipientOrder + 1  : recipientOrder, broadcastMtSeq));
            recipientOrder ++;
        }

        return recipientInfos_real;
    }

    @Override
    public boolean receive() throws NetException, SysException {

        byte[] readBuf = null;
        // Every reply frame starts with a 42-byte header. The body length is 6 ASCII decimal
        // digits at offsets 36 to 41, so "000128" means a 128-byte body. The header is read until
        // all 42 bytes arrive or the stream ends.
        byte[] headerBuf = new byte[42];    // header 42
        byte[] lengthBuf = new byte[6]; // header 나머지 6

        try {
            //헤더 읽기
            if (!readFull(headerBuf))
                throw new NetException("Unable to receive results from the bgms_g/w server. (bgms)");

            // 헤더 정보 분석
            System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);
            // A length field that is not six decimal digits throws NumberFormatException, which is
            // not wrapped in a NetException.
            int bodyDataSize = Integer.parseInt(new String(lengthBuf, BgmsConst.CHARSET));

            logger.debug("receive() body data size[{}] (bgms)", bodyDataSize);

            // Reads exactly bodyDataSize bytes from dis, so the next frame starts at a clean
            // boundary.
            readBuf = TcpUtil.readPacket(dis, bodyDataSize);

            if (logger.isTraceEnabled())
                logger.trace("receive() recv buffer[{}] (bgms) : {}", readBuf.length, ByteUtil.byteToHex(readBuf));

            byte[] decbuf = cipherAesDec.doFinal(readBuf, 0);
            // trim() strips trailing padding left in the decrypted text before Gson parses it.
            MsgResVo msgResVo = gson.fromJson(new String(decbuf, BgmsConst.CHARSET).trim(), MsgResVo.class);

            if (logger.isDebugEnabled())
                logger.debug("receive() crypto decrypted recv body data (bgms): {}", msgResVo.toString());
            if (logger.isTraceEnabled()) {
                logger.trace("receive() crypto decrypted recv buffer[{}] (bgms): {}", decbuf.length, ByteUtil.byteToHex(decbuf));
            }
            if(logger.isDebugEnabled()){
                logger.debug("msg_res_code: {}", msgResVo.getResCode());
            }

            // Only reply type 1004 is accepted. Any other type is logged in hex and raised as a
            // PduException, which the catch below rethrows as a NetException.
            if (!msgResVo.getMsgType().equals("1004")) {
                logger.error("receive() type (bgms): {}, body_len (bgms): {}", msgResVo.getMsgType(), bodyDataSize);
                logger.error("receive() buf (bgms): {}", ByteUtil.byteToHex(decbuf));
                throw new PduException("unexpected msg type code (bgms): " + msgResVo.getMsgType());
            }

            // pduType and pMtMmsRes are the state the caller reads after a true return; they are
            // only set once the reply type has been checked.
            this.pduType = IBPdu.MT_MMS_RES; // Result binding
            pMtMmsRes = new IBPduMtMmsRes();

            pMtMmsRes.setClientMsgKey(msgResVo.getClientMsgKey());
            // The result code arrives as text and must be numeric, or parseInt throws.
            pMtMmsRes.setMtResCode(Integer.parseInt(msgResVo.getResCode()));
            pMtMmsRes.setRsId(msgResVo.getRsId());
        }
        catch (IOException e) {
            throw new NetException("receive() receive fail. (bgms)", e);
        }
        catch (PduException e) {
            throw new NetException("receive() fail. (bgms)", e);
        }

        return true;
    }

    /**
     * Must run on an open stream before any send. The request is plain JSON holding the Base64 of
     * BgmsConst.encSK, a "|" and the key size, such as "...|32" when the key is 32 bytes.
     */
    public void sendInit() throws NetException, SysException{
        try{
            if (dos == null)
                throw new NetException("sendInit() socket is not initiated. (bgms)");

            InitReqVo initReqVo = new InitReqVo("1001",
                    BgmsConst.BS_ID,
                    BgmsConst.ATA_ID,
                    new String(Base64.encode(BgmsConst.encSK), BgmsConst.CHARSET)+"|"+AtaController.symKeySize);

            if(logger.isDebugEnabled()){
                logger.debug("sendInit() send init msg: {}", initReqVo.toString());
            }

            byte[] data = gson.toJson(initReqVo).getBytes(BgmsConst.CHARSET);
            byte[] sendBuf = makeSendBuf("0000", data);

            if (logger.isTraceEnabled())
                logger.trace("sendInit() crypto send buffer (bgms): {}", ByteUtil.byteToHex(sendBuf));

            dos.write(sendBuf, 0, sendBuf.length);
            dos.flush();
        }
        catch(IOException e){
            throw new NetException("sendInit() buffer send fail. (bgms)", e);
        }
    }

    /**
     * Reads the handshake reply. It goes through cipherAesDec even though sendInit went out
     * unencrypted.
     */
    public boolean receiveInit() throws NetException, SysException{

        byte[] readBuf = null;
        byte[] headerBuf = new byte[42];    // header 42
        byte[] lengthBuf = new byte[6]; // header 나머지 6

        try{
            //헤더 읽기
            if (!readFull(headerBuf))
                throw new NetException("Unable to receive results from the bgms_g/w server. (bgms)");

            // 헤더 정보 분석
            System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);
            int bodyDataSize = Integer.parseInt(new String(lengthBuf, BgmsConst.CHARSET));

            logger.debug("recv body data size[{}] (bgms)", bodyDataSize);

            readBuf = TcpUtil.readPacket(dis, bodyDataSize);

            byte[] decbuf = cipherAesDec.doFinal(readBuf, 0);
            InitResVo initResVo = gson.fromJson(new String(decbuf, BgmsConst.CHARSET).trim(), InitResVo.class);

            if (logger.isDebugEnabled())
                logger.debug("crypto decrypted recv body data (bgms): {}", initResVo.toString());

            if (logger.isTraceEnabled()) {
                logger.trace("crypto decrypted recv type[{}], body size[{}] (bgms)", initResVo.getMsgType(), bodyDataSize);
                logger.trace("crypto decrypted recv buffer[{}] (bgms): {}", decbuf.length, ByteUtil.byteToHex(decbuf));
            }

            // A wrong reply type throws SysException directly, where receive wraps its type error
            // in a NetException.
            if (!initResVo.getMsgType().equals("1002")){
                throw new SysException("unexpected msg type, code (bgms): " + initResVo.getMsgType());
            }
        }
        catch (IOException e) {
            throw new NetException("msg_init_res receive fail. (bgms)", e);
        }

        return true;
    }

    @Override
    public boolean ping() throws NetException {

        byte[] readBuf = null;

        FaultDelayed fd = null;
        // Formatted once per call as a 14-digit local timestamp, so every message in one call
        // carries the same time.
        String curTime = simpletDateFormat.format(new Date());

        try {
            do {
                PingReqVo pingReqVo = new PingReqVo("1013",
                        BgmsConst.BS_ID,
                        BgmsConst.ATA_ID,
                        curTime);

                // A queued fault replaces the ping request. FaultReqVo is passed where a PingReqVo
                // is expected, so the serialized JSON includes the fault code, value and source.
                if (!faultQue.isEmpty()) {
                    fd = faultQue.take();
                    pingReqVo = new FaultReqVo("1015",
                            BgmsConst.BS_ID,
                            BgmsConst.ATA_ID,
                            curTime,
                            fd.getFaultCode()+"",
                            fd.getFaultValue()+"",
                            fd.getFaultSrc());

                    logger.error("FAULT ALARM (bgms): {}/{}/{}", fd.getFaultCode(), fd.getFaultValue(), fd.getFaultSrc());
                }

                String jsonData = gson.toJson(pingReqVo);

                byte[] sendBuf = makeSendBuf("0000", jsonData.getBytes(BgmsConst.CHARSET));

                // The stream is checked only after the frame has been built, but before anything
                // is written.
                if (dos == null)
                    throw new NetException("socket is not initiated.(bgms)");

                dos.write(sendBuf, 0, sendBuf.length);
                dos.flush();

                if (logger.isTraceEnabled()) {
                    logger.trace("ping send buffer[{}] (bgms): {}", sendBuf.length, ByteUtil.byteToHex(sendBuf));
                }

                //헤더 읽기
                byte[] headerBuf = new byte[42];    // header 42
                byte[] lengthBuf = new byte[6]; // header 나머지 6

                if (!readFull(headerBuf)){
                    throw new NetException("Unable to receive ping from the bgms g/w server. (bgms)");
                }
                // 헤더 정보 분석
                System.arraycopy(headerBuf, 36, lengthBuf, 0, lengthBuf.length);
                int bodyDataSize = Integer.parseInt(new String(lengthBuf, BgmsConst.CHARSET));

                logger.debug("ping recv body data size[{}] (bgms)", bodyDataSize);

                readBuf = TcpUtil.readPacket(dis, bodyDataSize);

                // Ping replies are parsed as plain text with no decryption, unlike receive and
                // receiveInit.
                PingAndFaultResVo pingAndFaultResVo = gson.fromJson(new String(readBuf, BgmsConst.CHARSET).trim(), PingAndFaultResVo.class);

                if (logger.isDebugEnabled())
                    logger.debug("ping recv body data (bgms): {}", pingAndFaultResVo.toString());

                if (logger.isTraceEnabled()) {
                    logger.trace("ping recv buffer[{}] (bgms): {}", readBuf.length, ByteUtil.byteToHex(readBuf));
                }

                // Pings and fault reports both expect reply type 1014.
                if (!pingAndFaultResVo.getMsgType().equals("1014")) {
                    throw new PduException("unexpected msg type, code (bgms): " + pingAndFaultResVo.getMsgType());
                }

            } while (!faultQue.isEmpty());
        }
        catch (InterruptedException e) {
        }
        catch(IOException e){
            throw new NetException("ping() receive fail (bgms)", e);
        }
        catch (PduException e) {
            throw new NetException("ping() fail (bgms)", e);
        }

        return true;
    }

    /**
     * Decodes a PDU field with the configured gateway charset and trims it. Any failure, such as a
     * null array or an unknown charset name, yields an empty string instead of an exception.
     */
    private String getStringFromByteArray(byte[] byteArr){
        try{
            return new String(byteArr, Charset.forName(cfGwCharset)).trim();
        }
        catch(Exception e){
            return "";
        }
    }
}
