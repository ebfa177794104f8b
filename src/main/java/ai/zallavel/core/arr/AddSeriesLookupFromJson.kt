package ai.zallavel.core.arr
