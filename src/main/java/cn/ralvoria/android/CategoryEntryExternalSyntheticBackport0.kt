/*
 * Declares an empty class that has no members or behavior.
 */
package cn.ralvoria.android

class CategoryEntryExternalSyntheticBackport0
