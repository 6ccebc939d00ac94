package com.ixtavan.yunying.hag.common.web;

/**
 * Base of the views that a user can mark as a favorite.
 */
public class FavoriteBase {
}
