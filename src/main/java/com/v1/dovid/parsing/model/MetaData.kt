/*
 * Middle layer between DMVO and the Quality rows it holds.
 */
package com.v1.dovid.parsing.model

data class MetaData(val qualities: Quality)
