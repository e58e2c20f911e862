/*
 * Builds the outgoing tag for one message, from either a database row or a Message, by choosing a
 * branch from its msg_type code. AlimTalk and FriendTalk codes get a button/image Attachment,
 * optional_data extras and a validation check; BrandTalk codes get a content type and parsed
 * buttons; the NSA code gets a NaverAttach. The row forms read columns through
 * getDataFromDBByColumnName, which turns a missing column into null, and return JSON text, while
 * the Message forms return the tag object. Any other code fails with E955. RCS tags take a
 * separate, smaller path with its own accepted codes.
 */
package biz.elberio.tag.maker;

import biz.elberio.callback.BIZCallbackManager;
import biz.elberio.constant.AtaConst;
import biz.elberio.message.Message;
import biz.elberio.tag.AtaRCSTag;
import biz.elberio.tag.AtaTag;
import biz.elberio.tag.Attachment;
import biz.elberio.tag.Item;
import biz.elberio.tag.ItemHighlight;
import biz.elberio.tag.KkoBrandTalkBtnParser;
import biz.elberio.tag.KkoBtnInfo;
import biz.elberio.tag.KkoBtnMaker;
import biz.elberio.tag.KkoBtnParser;
import biz.elberio.tag.KkoCoupon;
import biz.elberio.tag.KkoImgInfo;
import biz.elberio.tag.OptionalData;
import biz.elberio.tag.Supplement;
import biz.elberio.tag.naver.NaverAttach;
import biz.elberio.tag.naver.NaverBtnInfo;
import biz.elberio.tag.naver.NaverCard;
import biz.elberio.tag.naver.NaverCardInfo;
import biz.elberio.tag.naver.NaverCoupon;
import biz.elberio.tag.naver.NaverGift;
import biz.elberio.util.JsonUtil;
import biz.elberio.util.StringUtils;
import biz.elberio.util.Validation;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ib.frame.collection.IBRefObject;
import ib.frame.exception.IBException;
import ib.frame.exception.PduException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtaTagMakerImpl implements AtaTagMaker {

    /**
     * Supplies the button info that replaces the row's kko_btn_info when
     * callbackManager.getUseMttCallback() is true. It stays null after the no-argument
     * constructor.
     */
    private IBRefObject refObj;

    /**
     * Read on every row-form makeAtaTag call, so that method needs an instance built with the
     * two-argument constructor; the no-argument one leaves this null.
     */
    private BIZCallbackManager callbackManager;

    private Logger logger = LoggerFactory.getLogger(AtaTagMaker.class);

    /**
     * One Gson instance is reused for every parse and serialization in this class.
     */
    private Gson gson = new Gson();

    public AtaTagMakerImpl() {

    }

    public AtaTagMakerImpl(IBRefObject refObj, BIZCallbackManager callbackManager) {
        this.refObj = refObj;
        this.callbackManager = callbackManager;
    }

    /**
     * Required columns (mt_pr, sender_key, template_code, response_method, and var_type for
     * BrandTalk) use rset.getString directly and throw SQLException when absent. Every other
     * column goes through getDataFromDBByColumnName and becomes null when absent, so older tables
     * missing newer columns still work.
     */
    @Override
    public String makeAtaTag(ResultSet rset, int dbIndex, String cfResponseTimeout) throws IBException, SQLException {

        // Used only in the BrandTalk error log below.
        String clientMsgKey = rset.getString("mt_pr");

        String senderKey = rset.getString("sender_key");
        String templateCode = rset.getString("template_code");
        String responseMethod = rset.getString("response_method");

        String attachmentType = getDataFromDBByColumnName(rset, "attachment_type");
        String attachmentName = getDataFromDBByColumnName(rset, "attachment_name");
        String attachmentUrl = getDataFromDBByColumnName(rset, "attachment_url");

        String kko_btn_type = getDataFromDBByColumnName(rset, "kko_btn_type");
        String kko_btn_info = getDataFromDBByColumnName(rset, "kko_btn_info");

        // When the flag is on, refObj's value overrides kko_btn_info even if the row has one;
        // kko_btn_type still comes from the row.
        if (callbackManager.getUseMttCallback()) {
            kko_btn_info = refObj.getUserField01();
        }

        String msg_type = getDataFromDBByColumnName(rset, "msg_type");
        String appUserId = getDataFromDBByColumnName(rset, "app_user_id");
        String optional_data = getDataFromDBByColumnName(rset, "optional_data");
        String img_url = getDataFromDBByColumnName(rset, "img_url");

        AtaTag ataTag = new AtaTag(dbIndex, senderKey, templateCode, responseMethod);

        ataTag.setApp_user_id(appUserId);

        ataTag.setResponseTimeout(cfResponseTimeout);

        // Starts empty. The legacy path adds a button to it, while the parser path and BrandTalk
        // type "2" replace it with a different object.
        Attachment attachment = new Attachment();

        if (isAlimTalk(msg_type) || isFriendTalk(msg_type)) {

            // A non-blank attachment_type selects the legacy single-button columns. Otherwise
            // kko_btn_type and kko_btn_info are parsed, and both must be non-null or no buttons
            // are added.
            if (isOldVersion(attachmentType)) {
                KkoBtnInfo btnInfo = getKkoBtnOld(attachmentName, attachmentType, attachmentUrl);
                if (btnInfo != null)
                    attachment.addBtnInfo(btnInfo);
            } else {
                if (kko_btn_type != null && kko_btn_info != null) {
                    attachment = getAttachmentByBtnParser(kko_btn_type, kko_btn_info);
                }
            }

            // Guards against a null result from the parser path before an image is attached to it.
            if (isFriendTalk(msg_type)) {
                if (attachment == null) {
                    attachment = new Attachment();
                }

                // Adds an image from img_url/img_link, then sets wide and ad_flag, each normalized
                // to "Y" or "N".
                settingAttachmentWithImages(rset, attachment);
                addAtaTagOtherOptionForFriendTalk(rset, ataTag);
            }

            if (isAlimTalk(msg_type)) {

                // Only the AlimTalk code carries a title; FriendTalk tags get none.
                String title = getDataFromDBByColumnName(rset, "title");
                ataTag.setTitle(title);

            }

            // optional_data can add a supplement, item, coupon, price, currency type and message
            // type.
            if (!StringUtils.isEmptyString(optional_data)) {
                settingOptionData(ataTag, attachment, optional_data);
            }

            // Validation runs after the optional_data step, so the additions made there are
            // included. A false result aborts the message with E954.
            if (Validation.checkAttachment(attachment) == false) {
                logger.error("attachment is not validated");
                throw new PduException("E954", "attachment validation error");
            }

        } else if (isBrandTalk(msg_type)) {

            // Read with getString directly, so a missing var_type column throws SQLException
            // instead of yielding null.
            String varType = rset.getString("var_type");
            if (!Validation.isBrandTalkContentType(varType)) {
                logger.error("Invalid var_type, {} ", clientMsgKey);
                throw new PduException("E953", "The field \"var_type\" must be either \"V\" or \"F\"");
            } else {
                ataTag.setContent_type(varType);

                // Uses the same type codes as getAttachmentByBtnParser, but with the BrandTalk
                // parser. Type "2" replaces the attachment, types "1" and "3" set its button list,
                // and any other type leaves it empty. No attachment validation runs on this
                // branch.
                if (kko_btn_type != null && kko_btn_info != null) {
                    KkoBrandTalkBtnParser parser = new KkoBrandTalkBtnParser();

                    ArrayList<KkoBtnInfo> list = null;
                    if (kko_btn_type.compareTo("1") == 0) {
                        list = parser.parseDataWithFormattedString(kko_btn_info);
                        attachment.setBtnList(list);
                    } else if (kko_btn_type.compareTo("2") == 0) {
                        attachment = parser.parseDataWithJSON(kko_btn_info);
                    } else if (kko_btn_type.compareTo("3") == 0) {
                        list = parser.parseDataWithXML(kko_btn_info);
                        attachment.setBtnList(list);
                    }
                }
            }
        }else if (isNSA(msg_type)){
            // img_url, the button columns and optional_data all feed the NaverAttach. It is set on
            // the tag only if at least one of its four parts was filled, so an empty one stays out
            // of the JSON.
            NaverAttach naver_attach = getNaverAttach(img_url, kko_btn_type, kko_btn_info, optional_data);
            if(naver_attach.getButtons() != null || naver_attach.getImageHashId() != null || naver_attach.getGift() != null || naver_attach.getCard() != null){
                ataTag.setAttachments(naver_attach);
            }

            // set optional_data
            if (!StringUtils.isEmptyString(optional_data)) {
                // Reads optional_data again, this time as OptionalData, for the message type and
                // group key. The message type is upper-cased, so "ad" becomes "AD".
                OptionalData optionalData = gson.fromJson(optional_data, OptionalData.class);

                if (!StringUtils.isEmptyString(optionalData.getMessageType())) {
                    ataTag.setMessageType(optionalData.getMessageType().toUpperCase());
                }

                if (!StringUtils.isEmptyString(optionalData.getGroupkey())) {
                    ataTag.setGroupKey(optionalData.getGroupkey());
                }
            }
        } else {
            // Any unmatched code, including null, is rejected here before bsid is read or any JSON
            // is built.
            throw new PduException("E955", "validation error(invalid msg_type["+msg_type+"])");
        }

        // The Attachment is set only when it has buttons or an image. settingOptionData sets it
        // itself when it adds an item or coupon, so those still reach the tag. For NSA the
        // attachment is still the empty starting object and is skipped.
        if (hasAttachment(attachment))
            ataTag.setAttachment(attachment);

        // bsid is optional. When the column is missing, getDataFromDBByColumnName returns null
        // without logging.
        String bsid = getDataFromDBByColumnName(rset, "bsid");
        ataTag.setBsid(bsid);

        String mergedAtaTag = null;
        // NSA tags are serialized directly by Gson, which by default omits null fields. The other
        // types are combined with the row by JsonUtil.merge.
        if(isNSA(msg_type)){
            mergedAtaTag = gson.toJson(ataTag);
        } else {
            mergedAtaTag = JsonUtil.merge(rset, ataTag);
        }

        return mergedAtaTag;
    }

    /**
     * Reads the same fields from the Message and returns the AtaTag object instead of JSON. It
     * never touches refObj or callbackManager, so it also works after the no-argument constructor.
     */
    @Override
    public AtaTag makeAtaTag( Message message, int dbIndex, String cfResponseTimeout) throws IBException, SQLException {

        String clientMsgKey = message.getClientMsgKey();

        String senderKey = message.getSenderKey();
        String templateCode = message.getTemplateCode();
        String responseMethod = message.getResponseMethod();

        String attachmentType = message.getAttachmentType();
        String attachmentName = message.getAttachmentName();
        String attachmentUrl = message.getAttachmentUrl();

        String kko_btn_type = message.getKkoBtnType();
        String kko_btn_info = message.getKkoBtnInfo();

        String msg_type = message.getMsgType();
        String appUserId = message.getAppUserId();
        String optional_data = message.getOptionalData();
        String img_url = message.getImgUrl();

        AtaTag ataTag = new AtaTag(dbIndex, senderKey, templateCode, responseMethod);

        ataTag.setApp_user_id(appUserId);

        ataTag.setResponseTimeout(cfResponseTimeout);

        Attachment attachment = new Attachment();

        if (isAlimTalk(msg_type) || isFriendTalk(msg_type)) {

            // Same flow as the ResultSet version, with differences: no null guard before the image
            // step, no Naver optional_data fields, and no bsid.
            if (isOldVersion(attachmentType)) {
                KkoBtnInfo btnInfo = getKkoBtnOld(attachmentName, attachmentType, attachmentUrl);
                if (btnInfo != null)
                    attachment.addBtnInfo(btnInfo);
            } else {
                if (kko_btn_type != null && kko_btn_info != null) {
                    attachment = getAttachmentByBtnParser(kko_btn_type, kko_btn_info);
                }
            }

            if (isFriendTalk(msg_type)) {

                settingAttachmentWithImages(message, attachment);
                addAtaTagOtherOptionForFriendTalk(message, ataTag);
            }

            if (isAlimTalk(msg_type)) {

                String title = message.getTitle();
                ataTag.setTitle(title);
            }

            if (!StringUtils.isEmptyString(optional_data)) {
                settingOptionData(ataTag, attachment, optional_data);
            }

            if (Validation.checkAttachment(attachment) == false) {
                logger.error("attachment is not validated");
                throw new PduException("E954", "attachment validation error");
            }

        } else if (isBrandTalk(msg_type)) {

            String varType = message.getVarType();

            if (!Validation.isBrandTalkContentType(varType)) {
                logger.error("Invalid var_type, {} ", clientMsgKey);
                throw new PduException("E953", "The field \"var_type\" must be either \"V\" or \"F\"");
            } else {
                ataTag.setContent_type(varType);

                if (kko_btn_type != null && kko_btn_info != null) {
                    KkoBrandTalkBtnParser parser = new KkoBrandTalkBtnParser();

                    ArrayList<KkoBtnInfo> list = null;
                    if (kko_btn_type.compareTo("1") == 0) {
                        list = parser.parseDataWithFormattedString(kko_btn_info);
                        attachment.setBtnList(list);
                    } else if (kko_btn_type.compareTo("2") == 0) {
                        attachment = parser.parseDataWithJSON(kko_btn_info);
                    } else if (kko_btn_type.compareTo("3") == 0) {
                        list = parser.parseDataWithXML(kko_btn_info);
                        attachment.setBtnList(list);
                    }
                }
            }
        }else if (isNSA(msg_type)){
            NaverAttach naver_attach = getNaverAttach(img_url, kko_btn_type, kko_btn_info, optional_data);
            if(naver_attach.getButtons() != null || naver_attach.getImageHashId() != null || naver_attach.getGift() != null || naver_attach.getCard() != null){
                ataTag.setAttachments(naver_attach);
            }
        } else {
            throw new PduException("E955", "validation error(invalid msg_type["+msg_type+"])");
        }

        if (hasAttachment(attachment))
            ataTag.setAttachment(attachment);

        return ataTag;
    }

    /**
     * Copies the Message's bcid, file list and origin cid without any checks, so blank values pass
     * through; hasValue on the result tells whether any of them has data.
     */
    @Override
    public TextMessageTag makeTextMessageTag(Message message) {

        TextMessageTag textMessageTag = new TextMessageTag(message.getBcid(), message.getFilesForAttach(), message.getOriginCid());

        return textMessageTag;
    }

    /**
     * && binds tighter than ||, so the result is true when the button list is non-empty or an
     * image is set. For example, an empty list with an image gives true. An Attachment holding
     * only an item, coupon or highlight counts as empty here, and null gives false.
     */
    private boolean hasAttachment(Attachment attachment) {
        if (attachment != null) {
            if (attachment.getList() != null && attachment.getList().size() != 0 || attachment.getImg() != null) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Sets an image only when img_url is present; img_link is added only together with a URL, so a
     * link without a URL is dropped. The caller must pass a non-null Attachment.
     */
    private void settingAttachmentWithImages(ResultSet rset, Attachment attachment) {
        String img_url = getDataFromDBByColumnName(rset, "img_url");
        String img_link = getDataFromDBByColumnName(rset, "img_link");

        if (img_url != null) {
            KkoImgInfo imgInfo = new KkoImgInfo();
            imgInfo.setImgUrl(img_url);

            if (img_link != null) {
                imgInfo.setImgLink(img_link);
            }

            attachment.setImgInfo(imgInfo);
        }
    }

    /**
     * Maps the shared inputs onto the Naver types: img_url becomes the image hash id, and each
     * parsed button is copied field by field (name to button code, the PC and mobile URLs, and the
     * Ios and Aos schemes). optional_data is read as NaverGift and as NaverCard, keeping the
     * nested gift and card invoice. Malformed JSON raises E951, and any other failure while
     * reading optional_data raises E952.
     */
    private NaverAttach getNaverAttach(String img_url, String kko_btn_type, String kko_btn_info, String optional_data) throws IBException{
        NaverAttach naver_attach = new NaverAttach();

        if(img_url != null){
            naver_attach.setImageHashId(img_url);
        }

        if(kko_btn_type != null && kko_btn_info != null){
            // Buttons get the same type "1"/"2"/"3" parsing as the other message types and are
            // then converted one by one.
            Attachment attachment_temp = getAttachmentByBtnParser(kko_btn_type, kko_btn_info);

            if(attachment_temp != null){
                for(int i=0; i<attachment_temp.getList().size(); i++){
                    NaverBtnInfo naverBtnInfo = new NaverBtnInfo();
                    naverBtnInfo.setButtonCode(attachment_temp.getList().get(i).getName());
                    naverBtnInfo.setPcUrl(attachment_temp.getList().get(i).getUrlPC());
                    naverBtnInfo.setMobileUrl(attachment_temp.getList().get(i).getUrlMobile());
                    naverBtnInfo.setiOsAppScheme(attachment_temp.getList().get(i).getSchemeIos());
                    naverBtnInfo.setaOsAppScheme(attachment_temp.getList().get(i).getSchemeAos());


                    naver_attach.addButtons(naverBtnInfo);
                }
            }
        }

        if(optional_data != null){
            try{

                // Both reads parse the same text. Gson skips JSON fields a class does not declare,
                // so one document can carry both a gift and a card invoice.
                NaverGift giftData = gson.fromJson(optional_data, NaverGift.class);
                NaverCoupon couponData = giftData.getGift();

                if(couponData != null){
                    naver_attach.setGift(couponData);
                }

                NaverCard cardData = gson.fromJson(optional_data, NaverCard.class);
                NaverCardInfo cardInfo = cardData.getCardInvoice();

                if(cardInfo != null){
                    naver_attach.setCard(cardInfo);
                }
            }catch ( JsonSyntaxException e ){
                logger.error( e.getMessage(), e);
                throw new PduException("E951", "column optional_data format is invalid");
            }
            catch ( Exception e ) {
                logger.error(e.getMessage(), e);
                throw new PduException("E952", "optional_data validation error");
            }
        }
        return naver_attach;
    }

    /**
     * Parses optional_data as OptionalData and copies each part that is present. Item and coupon
     * go on the Attachment, and that Attachment is set on the tag at once. Any exception,
     * including one thrown by the Validation calls, becomes a PduException: E951 for bad JSON
     * syntax and E952 for anything else.
     */
    private void settingOptionData(AtaTag ataTag, Attachment attachment, String optional_data) throws PduException {

        try {

            OptionalData optionalData = gson.fromJson(optional_data, OptionalData.class);
            Supplement supplement = optionalData.getSupplement();

            if (supplement != null) {
                // Both checks run before setSupplement, so if either throws, the supplement is not
                // set and the call ends with E952.
                Validation.checkSupplement(supplement);
                Validation.checkAttachmentUsingSupplement(attachment);
                ataTag.setSupplement(supplement);
            }

            Item item = optionalData.getItem();

            if (item != null) {
                attachment.setItem(item);

                // item_highlight is read only when an item is present; a highlight without an item
                // is ignored.
                ItemHighlight itemHighlight = optionalData.getItem_highlight();

                if (itemHighlight != null) {
                    attachment.setItemHighlight(itemHighlight);
                }

                ataTag.setAttachment(attachment);
            }

            if (!StringUtils.isEmptyString(optionalData.getCurrency_type())) { // ata_tag 생성시 currency_type, price, messageType 세팅
                ataTag.setCurrency_type(optionalData.getCurrency_type()); 
            }

            if (!StringUtils.isEmptyString(optionalData.getPrice())) {
                ataTag.setPrice(optionalData.getPrice());
            }

            if (!StringUtils.isEmptyString(optionalData.getMessageType())) {
                ataTag.setMessageType(optionalData.getMessageType().toUpperCase());
            }

            KkoCoupon coupon = optionalData.getCoupon();
            if (coupon != null) {
                attachment.setCoupon(coupon);
                ataTag.setAttachment(attachment);
            }

        } catch ( JsonSyntaxException e ){
            logger.error( e.getMessage(), e);
            throw new PduException("E951", "column optional_data format is invalid");

        }
        catch ( Exception e ) {
            logger.error(e.getMessage(), e);
            throw new PduException("E952", "optional_data validation error");
        }
    }

    /**
     * Reads msg_type again from the row. Under the FriendTalk code, wide and ad_flag are
     * normalized below; under any other code they are set unchanged.
     */
    private void addAtaTagOtherOptionForFriendTalk(ResultSet rset, AtaTag ataTag) {

        String wide = getDataFromDBByColumnName(rset, "wide");
        String ad_flag = getDataFromDBByColumnName(rset, "ad_flag");
        String msg_type = getDataFromDBByColumnName(rset, "msg_type");

        if (isFriendTalk(msg_type)) {
            // Uses case-sensitive equality: null, "" and "y" all become "N", and only exact "Y" or
            // "N" is kept. ad_flag follows the same rule.
            if (wide == null || ("N".equals(wide) == false && "Y".equals(wide) == false))
                wide = "N";

            if (ad_flag == null || ("N".equals(ad_flag) == false && "Y".equals(ad_flag) == false))
                ad_flag = "N";
        }

        ataTag.setAdFlag(ad_flag);
        ataTag.setWide(wide);
    }

    /**
     * Trimming first means a blank value such as "  " gives false and keeps the parser path.
     */
    private boolean isOldVersion(String attachmentType) {
        if (attachmentType != null && attachmentType.trim().equals("") == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one button from the legacy name, type and URL columns. The caller adds it only when
     * make returns non-null.
     */
    private KkoBtnInfo getKkoBtnOld(String attachmentName, String attachmentType, String attachmentUrl) {
        KkoBtnMaker maker = new KkoBtnMaker();
        maker.setAttachmentName(attachmentName);
        maker.setAttachmentType(attachmentType);
        maker.setAttachmentUrl(attachmentUrl);
        return maker.make();

    }

    /**
     * Never throws: any exception from getString, such as a missing column, returns null. Names in
     * AtaConst.oldColumnList and bsid are not logged, names in AtaConst.curColumnList log at info,
     * and any other column logs the exception with its stack trace.
     */
    private String getDataFromDBByColumnName(ResultSet rset, String column) {
        try {
            return rset.getString(column);
        } catch (Exception e) {
            if (AtaConst.oldColumnList.contains(column) == false) {
                if ("bsid".equalsIgnoreCase(column)) {
                    return null;
                } else if (AtaConst.curColumnList.contains(column)){
                    logger.info("This column use new ata version. You have to add db column! - " + column);
                } else {
                    logger.error(e.getMessage(), e);
                }
            }
            return null;
        }
    }

    /**
     * Type "1" (formatted string) and type "3" (XML) fill the button list of a new Attachment,
     * type "2" (JSON) returns the parser's own Attachment, and any other value returns an empty
     * Attachment. kko_btn_type must be non-null.
     */
    private Attachment getAttachmentByBtnParser(String kko_btn_type, String kko_btn_info) throws IBException {

        Attachment attachment = null;
        KkoBtnParser parser = new KkoBtnParser();
        if (kko_btn_type.compareTo("1") == 0) {
            attachment = new Attachment();
            ArrayList<KkoBtnInfo> list = parser.parseDataWithFormattedString(kko_btn_info);
            attachment.setBtnList(list);
        } else if (kko_btn_type.compareTo("2") == 0) {
            attachment = parser.parseDataWithJSON(kko_btn_info);
        } else if (kko_btn_type.compareTo("3") == 0) {
            attachment = new Attachment();
            ArrayList<KkoBtnInfo> list = parser.parseDataWithXML(kko_btn_info);
            attachment.setBtnList(list);
        } else {
            attachment = new Attachment();
        }
        return attachment;
    }

    /**
     * The type checks compare exact strings, so a padded code such as " 1008" matches no branch
     * and ends in E955.
     */
    private boolean isAlimTalk(String msgType) {

        if (msgType != null && msgType.equals("1008")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both 1010 and 1011 take the BrandTalk branch.
     */
    private boolean isBrandTalk(String msgType) {

        if (msgType != null && msgType.equals("1011")) {
            return true;
        }
        else if (msgType != null && msgType.equals("1010")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isFriendTalk(String msgType) {

        if (msgType != null && msgType.equals("1009")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 2001 selects the NSA branch, the only one that builds a NaverAttach.
     */
    private boolean isNSA(String msgType){

        if (msgType != null && msgType.equals("2001")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as the row version, but img_url and img_link come from the Message.
     */
    private void settingAttachmentWithImages(Message message, Attachment attachment) {
        String img_url = message.getImgUrl();
        String img_link = message.getImgLink();

        if (img_url != null) {
            KkoImgInfo imgInfo = new KkoImgInfo();
            imgInfo.setImgUrl(img_url);

            if (img_link != null) {
                imgInfo.setImgLink(img_link);
            }

            attachment.setImgInfo(imgInfo);
        }
    }

    /**
     * wide and ad_flag are copied as given, with none of the "Y"/"N" normalization the row version
     * applies.
     */
    private void addAtaTagOtherOptionForFriendTalk(Message message, AtaTag ataTag) {
        String wide = message.getWide();
        String ad_flag = message.getAdFlag();

        ataTag.setAdFlag(ad_flag);
        ataTag.setWide(wide);
    }

    private boolean isRCSMsg(String msgType){

        // RCS message types 4001 - 4005
        if(   "4001".equals(msgType)
                || "4002".equals(msgType)
                || "4003".equals(msgType)
                || "4004".equals(msgType)
                || "4005".equals(msgType)){
            return true;
        }
        return false;
    }

    /**
     * Any non-RCS code fails with E955 before the RCS columns are read. For an RCS code, the five
     * columns are copied and the tag is serialized by Gson, so columns that read as null are left
     * out of the JSON.
     */
    @Override
    public String makeAtaRCSTag(ResultSet rset, int dbIndex, String cfResponseTimeout) throws IBException, SQLException {
        String msg_type = getDataFromDBByColumnName(rset, "msg_type");

        AtaRCSTag ataTag = new AtaRCSTag(dbIndex);

        if(isRCSMsg(msg_type)){
            String brand_id = getDataFromDBByColumnName(rset, "brand_id");
            String format_id = getDataFromDBByColumnName(rset, "format_id");
            String header = getDataFromDBByColumnName(rset, "header");
            String footer = getDataFromDBByColumnName(rset, "footer");
            String copyallowed= getDataFromDBByColumnName(rset, "copyallowed");

            ataTag.setBrandId(brand_id);
            ataTag.setFormatId(format_id);
            ataTag.setHeader(header);
            ataTag.setFooter(footer);
            ataTag.setCopyallowed(copyallowed);

            return gson.toJson(ataTag);
        }else{
            throw new PduException("E955", "validation error(invalid msg_type["+msg_type+"])");
        }
    }

    /**
     * Same check and fields as the row version, read from the Message's RCS getters, returning the
     * tag object instead of JSON.
     */
    @Override
    public AtaRCSTag makeAtaRCSTag(Message message, int dbIndex, String cfResponseTimeout) throws IBException, SQLException {

        String msg_type = message.getMsgType();

        AtaRCSTag ataTag = new AtaRCSTag(dbIndex);

        if(isRCSMsg(msg_type)){
            String brand_id = message.getRCSBrandId();
            String format_id = message.getRCSFormatId();
            String header = message.getRCSHeader();
            String footer = message.getRCSFooter();
            String copyallowed= message.getRCSCopyallowed();

            ataTag.setBrandId(brand_id);
            ataTag.setFormatId(format_id);
            ataTag.setHeader(header);
            ataTag.setFooter(footer);
            ataTag.setCopyallowed(copyallowed);

            return ataTag;
        }else{
            throw new PduException("E955", "validation error(invalid msg_type["+msg_type+"])");
        }
    }
}
