package com.calnelor.business.service;

/**
 *  service abstract class
 */
public abstract  class  AbstractExcelService {


}
