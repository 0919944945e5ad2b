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
public class GradeBookColumnDTO implements Serializable {

    /**
     * Lombok gives the boolean fields getters named isHasGrades() and isCalculated(), with setters
     * setHasGrades and setCalculated; the builder's methods are hasGrades(..) and isCalculated(..).
     */
    private long id;
    private String name;
    private boolean hasGrades;
    private boolean isCalculated;
}
