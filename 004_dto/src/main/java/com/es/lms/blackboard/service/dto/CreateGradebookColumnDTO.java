/*
 * Serializable holder for a new gradebook column's name, grade type and possible points, with
 * Lombok-generated accessors, builder and constructors.
 */
package com.es.lms.blackboard.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CreateGradebookColumnDTO implements Serializable {

    private String gradebookColumnName;
    private String gradeType;
    /**
     * A primitive long, so it is 0 when the builder or no-args constructor leaves it unset.
     */
    private long pointsPossible;
}
