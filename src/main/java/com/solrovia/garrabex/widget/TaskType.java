package com.solrovia.garrabex.widget;

/**
 * Why a paginated list started its background task: the first fetch, a reload of everything, or
 * a further page after scrolling. Saved with the fragment's state, so it is serializable as an
 * enum.
 */
public enum TaskType {
    TASK_TYPE_UNKNOWN,
    TASK_TYPE_INITIAL_FETCH,
    TASK_TYPE_RELOAD,
    TASK_TYPE_SCROLL
}
