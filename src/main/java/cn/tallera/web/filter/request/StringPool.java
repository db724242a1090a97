/*
 * Package-private string constants shared within the request filter package.
 */
package cn.tallera.web.filter.request;

/**
 * 字符串常量
 */
interface StringPool {

    String EMPTY = "";


    /**
     * 双斜线
     */
    String DOUBLE_SLASH = "#//";



}
