/*
 * Checks Convertible by copying between a DTO and an entity that share name and age. convertTo
 * fills a given target, convertFrom fills the DTO from a source, and a null argument yields null
 * in both directions.
 */
package com.github.sollarix.boot.ready.common;

import static org.assertj.core.api.Assertions.assertThat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.Test;

class ConvertibleTest {

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UserDto implements Convertible<UserDto> {
        private String name;
        private Integer age;
    }

    @Data
    public static class UserEntity {
        private String name;
        private Integer age;
        /**
         * Only the entity has password, so it shows that a property absent from the source keeps
         * its own value.
         */
        private String password = "secret";
    }

    @Test
    void copiesSameNamedPropertiesBothWays() {
        UserEntity entity = new UserDto("tom", 30).convertTo(new UserEntity());
        assertThat(entity.getName()).isEqualTo("tom");
        assertThat(entity.getAge()).isEqualTo(30);
        // Still "secret", because the DTO has no password to copy over it.
        assertThat(entity.getPassword()).isEqualTo("secret");

        // Compared through Lombok's equals on name and age, so both copied values must arrive.
        assertThat(new UserDto().convertFrom(entity)).isEqualTo(new UserDto("tom", 30));
        // The type witness fixes the generic type for a bare null argument.
        assertThat(new UserDto().<UserEntity>convertTo(null)).isNull();
        assertThat(new UserDto().<UserEntity>convertFrom(null)).isNull();
    }
}
