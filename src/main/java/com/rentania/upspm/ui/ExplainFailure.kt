package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.Cs141
import com.rentania.upspm.core.generex.Explained

/**
 * Give an explanation for a failed read of [host]: the card facts are gathered
 * first (with the no-answer verdict for [error]), then handed to the explainer.
 */
internal suspend fun explainFailure(host: String, error: Exception, model: AppViewModel): Explained =
    Cs141.explain(
        host,
        error,
        model.cardFacts(host, Cs141.noAnswer(error)),
    )
