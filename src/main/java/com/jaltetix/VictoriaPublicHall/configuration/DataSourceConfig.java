/*
 * Builds two separate JDBC connections from the app.datasource.primary.* and
 * app.datasource.secondary.* properties and wraps each one in its own JdbcTemplate. The primary
 * data source and template are marked @Primary, so injections with no qualifier get them. The
 * secondary ones must be asked for by qualifier. Each data source runs its schema-<name>.sql
 * script from the classpath as soon as it is built.
 */
package com.jaltetix.VictoriaPublicHall.configuration;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The primary database holds visits, bulk requests, gate and hall bookings; the secondary one holds
 * events. Each gets its schema applied at start (the scripts only create what is missing).
 */
@Configuration
public class DataSourceConfig {

	@Bean
	@Primary
	public DataSource primaryDataSource(Environment env) {
		return dataSource(env, "primary");
	}

	@Bean
	public DataSource secondaryDataSource(Environment env) {
		return dataSource(env, "secondary");
	}

	@Bean
	@Primary
	public JdbcTemplate primaryJdbcTemplate(@Qualifier("primaryDataSource") DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean
	public JdbcTemplate secondaryJdbcTemplate(@Qualifier("secondaryDataSource") DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	/**
	 * A missing url or username stops startup, because getRequiredProperty throws; a missing
	 * password falls back to an empty one. The schema script runs here, before any bean can use
	 * the connection. A failing statement in it throws a ScriptException, which fails the bean.
	 */
	private DataSource dataSource(Environment env, String name) {
		String prefix = "app.datasource." + name + ".";
		DataSource dataSource = DataSourceBuilder.create()
				.url(env.getRequiredProperty(prefix + "url"))
				.username(env.getRequiredProperty(prefix + "username"))
				.password(env.getProperty(prefix + "password", ""))
				.build();
		new ResourceDatabasePopulator(new ClassPathResource("schema-" + name + ".sql")).execute(dataSource);
		return dataSource;
	}
}
