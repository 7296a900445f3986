/*
 * Splits the Compose tree into drawer nodes and workspace nodes, so tests can name a text without
 * matching its twin in the other half. Every helper combines its text matchers with inDrawer or
 * its negation.
 */
package cn.ralvoria.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick

// The drawer is composed even while closed; its sheet is the pane with a title.
val inDrawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))

/**
 * Joins one hasText per string with and, so a node has to contain every text. reduce throws on an
 * empty array, so at least one text is required.
 */
private fun hasTexts(texts: Array<out String>) = texts.map { hasText(it) }.reduce(SemanticsMatcher::and)
fun ComposeTestRule.workspace(vararg texts: String) = onAllNodes(hasTexts(texts) and !inDrawer)
fun ComposeTestRule.drawer(vararg texts: String) = onAllNodes(hasTexts(texts) and inDrawer)
/**
 * Clicks the first clickable match on the chosen side, then waits for the UI to settle before the
 * next step.
 */
fun ComposeTestRule.tap(text: String, inTheDrawer: Boolean = false) {
    onAllNodes(hasText(text) and hasClickAction() and if (inTheDrawer) inDrawer else !inDrawer).onFirst().performClick()
    waitForIdle()
}
/**
 * Finds the workspace text field whose text contains label.
 */
fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label) and !inDrawer)
