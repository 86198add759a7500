/*
 * Stateless marker type whose instances FooterPromptViewBinder renders as a footer prompt row.
 */
package com.brivitor.earthquakewarning.activities.home.fragments.home.list.vb

class FooterPrompt
