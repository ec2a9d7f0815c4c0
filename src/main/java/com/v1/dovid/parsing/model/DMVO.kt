/*
 * Root of the parsed tree: DMVO holds MetaData, which holds the Quality rows.
 */
package com.v1.dovid.parsing.model

data class DMVO(val metadata: MetaData)
