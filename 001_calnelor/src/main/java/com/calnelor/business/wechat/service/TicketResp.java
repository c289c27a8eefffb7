/*
 * Plain getter/setter holder for a ticket reply: error code and message, the ticket, its expiry
 * and a URL.
 */
package com.calnelor.business.wechat.service;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@ToString
@FieldNameConstants
public class TicketResp {
  private int errcode;
  private String errmsg;
  private String ticket;
  private int expires_in;
  private String url;
}
