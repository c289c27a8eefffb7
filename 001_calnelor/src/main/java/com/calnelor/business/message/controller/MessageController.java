/*
 * Exposes two endpoints for verification codes, both marked by the annotation as not needing
 * authentication. One sends a code and returns the message id from MessageService, and the other
 * checks a captcha against that id. Each endpoint picks the SMS or email path from the numeric
 * type, so a check must use the same type and the id returned by the matching send.
 */
package com.calnelor.business.message.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.message.MessageApi;
import com.calnelor.business.message.service.MessageService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

/**
 * 消息服务
 */
@RestController
public class MessageController implements MessageApi {

  private static final org.slf4j.Logger log = LoggerFactory.getLogger(MessageController.class);

  @Autowired
  private MessageService messageService;

  @AuthorizedDefinition(authentication = false)
  @Override
  public ResponseEntity<String> sendAuthCode(String phoneOrEmail, Integer type) {
    log.info("发送验证码: phoneOrEmail = {}, type = {}", phoneOrEmail, type);

    String msgId;

    // Type 0 means SMS and 1 means email, and any other value is rejected. A null type throws a
    // NullPointerException when it is unboxed for the comparison, before any branch runs.
    if (type == 0) {
      msgId = messageService.sendAuthSmsCode(phoneOrEmail);
    } else if (type == 1) {
      msgId = messageService.sendAuthEmailCode(phoneOrEmail);
    } else {
      throw new IllegalArgumentException(String.format("type = [%s] 不支持", type));
    }

    return ResponseEntity.ok(msgId);
  }

  @AuthorizedDefinition(authentication = false)
  @Override
  public ResponseEntity<Boolean> checkAuthCode(String msgId, String captcha, String phoneOrEmail, Integer type) {
    log.info("验证验证码: phoneOrEmail = {}, type = {}, msgId = {}", phoneOrEmail, type, msgId);

    boolean result;

    if (type == 0) {
      result = messageService.checkAuthSmsCode(captcha, phoneOrEmail, msgId);
    } else if (type == 1) {
      result = messageService.checkAuthEmailCode(captcha, phoneOrEmail, msgId);
    } else {
      throw new IllegalArgumentException(String.format("type = [%s] 不支持", type));
    }

    return ResponseEntity.ok(result);
  }
}
