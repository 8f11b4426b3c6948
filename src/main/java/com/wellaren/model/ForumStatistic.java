/*
 * A label and an already formatted value, both plain strings.
 */
package com.wellaren.model;

/**
 * One statistic as shown: its label and its formatted value.
 */
public class ForumStatistic {
    public String label;
    public String value;
}
