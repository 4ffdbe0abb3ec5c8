package com.selbevia.bazarkg.helpers;

import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;

/**
 * A primary (large) drawer item, as MaterialDrawer's PrimaryDrawerItem, whose fluent with...()
 * setters return this type, so a chain of them can be assigned to a CustomPrimaryDrawerItem field
 * without a cast.
 */
public class CustomPrimaryDrawerItem extends AbstractBadgeableDrawerItem<CustomPrimaryDrawerItem> {
}
